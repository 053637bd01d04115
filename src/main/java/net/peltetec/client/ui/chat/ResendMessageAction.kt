/*
 * Callback that clears the send-again state and then retries the captured message in a coroutine
 * on the supplied scope, writing any returned error text to the shared error state.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.AppGraph

internal class ResendMessageAction(
    private val scope: CoroutineScope,
    private val sendAgainDelegate: MutableState<ChatMessage?>,
    private val graph: AppGraph,
    private val message: ChatMessage,
    private val errorDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        sendAgainDelegate.value = null
        // The clear happens synchronously before the launch, so it does not wait for the retry; a
        // null result leaves any earlier error text untouched.
        scope.launch {
            val err = graph.chat.retry(message.id)
            // A non-null result is an error message to show.
            if (err != null) errorDelegate.value = err
        }
    }
}
