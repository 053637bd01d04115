/*
 * Lets ChatService.resendStored be passed where a suspending four-argument function returning Int
 * is expected.
 */
package net.peltetec.client.service

import net.peltetec.client.model.ChatMessage

// Bound reference to ChatService.resendStored.
class ResendStoredRef(
    private val receiver: ChatService,
) : suspend (ChatMessage, String, String, Boolean) -> Int {
    /**
     * Arguments pass through unchanged and in the same order.
     */
    override suspend fun invoke(m: ChatMessage, from: String, to: String, immediate: Boolean): Int =
        receiver.resendStored(m, from, to, immediate)
}
