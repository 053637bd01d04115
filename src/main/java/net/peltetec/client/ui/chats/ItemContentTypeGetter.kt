/*
 * Maps a list index to the content type of the item there.
 */
package net.peltetec.client.ui.chats

private class ItemContentTypeGetter(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
