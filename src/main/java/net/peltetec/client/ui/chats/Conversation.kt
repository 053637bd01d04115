package net.peltetec.client.ui.chats

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.db.ContactEntity

/** One row in the conversation list — a contact plus its latest message. */
class Conversation(
    val contact: ContactEntity,
    val latest: ChatMessage?,
    val timestampMs: Long,
    val unread: Int,
)
