/*
 * Passes a contact and a chat message to graph.notifyStored, so that call can be used as a
 * two-argument function.
 */
package net.peltetec.client.service

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.db.ContactEntity

class ChatNotifyStored(private val graph: AppGraph) : (ContactEntity, ChatMessage) -> Unit {
    override fun invoke(contact: ContactEntity, message: ChatMessage) = graph.notifyStored(contact, message)
}
