/*
 * Turns the screen-level retry function into a (ChatMessage) -> Unit callback, capturing the
 * scope, sendAgain state, graph and error state that each retry call needs.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.AppGraph

/** Retries sending [message] through the chat screen's retry path. */
internal class SendAgainRetry(
    private val scope: CoroutineScope,
    private val sendAgain: MutableState<ChatMessage?>,
    private val graph: AppGraph,
    private val error: MutableState<String?>,
) : (ChatMessage) -> Unit {

    override fun invoke(message: ChatMessage) {
        retry(scope, sendAgain, graph, error, message)
    }
}
