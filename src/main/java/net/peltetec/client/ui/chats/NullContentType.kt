package net.peltetec.client.ui.chats

/** Default content type for the list items: none. */
private object NullContentType : (Any?) -> Nothing? { override fun invoke(o: Any?): Nothing? = null }
