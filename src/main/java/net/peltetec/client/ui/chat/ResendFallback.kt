/*
 * Binds one contact and message to a no-argument callback. Each call launches the recovery resend
 * in the given scope and returns without waiting for it to finish.
 */
package net.peltetec.client.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.AppGraph

/** User-initiated resend of [message] through session recovery, in the background. */
internal class ResendFallback(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val contactId: String,
    private val message: ChatMessage,
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            graph.recovery.resendFallback(contactId, message.id)
        }
    }
}
