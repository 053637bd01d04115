/*
 * Packages a post-rotation resend for one fixed contact and message as a no-argument callback that
 * starts the resend in the given scope.
 */
package net.peltetec.client.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.AppGraph

/** Resends [message] to the contact after a key rotation, in the background. */
internal class ResendAfterRotation(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val contactId: String,
    private val message: ChatMessage,
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            // The stamp is read from the dispatcher when the coroutine runs, not when this object
            // is built.
            graph.keyChanges.resendAfterRotation(
                contactId,
                message.id,
                graph.dispatcher.currentStamp(),
            )
        }
    }
}
