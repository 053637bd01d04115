/*
 * Wraps MediaContent as a composable that takes a ChatMessage, passing it the graph given at
 * construction together with each message it receives.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.Composable

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.AppGraph

/** Renders the media content of a message. */
internal class MessageContentItem(
    private val graph: AppGraph,
) : @Composable (ChatMessage) -> Unit {

    @Composable
    override fun invoke(message: ChatMessage) {
        MediaContent(graph = graph, m = message)
    }
}
