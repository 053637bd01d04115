package net.peltetec.client.ui.chats

/** Stable key per conversation (contact id). */
private object ConversationKeySelector : (Conversation) -> String { override fun invoke(it: Conversation): String = it.contact.id }
