/*
 * Suspending pass-through to ChatService.resendArmed with the message ids, a recipient and an
 * isArmed check.
 */
package net.peltetec.client.service

class KeyChangesResendArmed(private val chat: ChatService) : suspend (List<String>, String, () -> Boolean) -> Unit {
    override suspend fun invoke(ids: List<String>, recipient: String, isArmed: () -> Boolean) = chat.resendArmed(ids, recipient, isArmed)
}
