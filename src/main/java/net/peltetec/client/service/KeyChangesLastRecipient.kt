/*
 * Reads ChatService's last recipient, which may be null, through a function.
 */
package net.peltetec.client.service

class KeyChangesLastRecipient(private val chat: ChatService) : () -> String? {
    override fun invoke() = chat.lastRecipient()
}
