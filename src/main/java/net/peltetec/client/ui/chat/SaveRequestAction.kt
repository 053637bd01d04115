/*
 * Suspending callback that hands the chosen save action, the message and the saveAs function to
 * saveFlow.request.
 */
package net.peltetec.client.ui.chat

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.SaveAction

internal class SaveRequestAction(
    private val saveFlow: SaveFlow,
    private val action: SaveAction,
    private val message: ChatMessage,
    private val saveAs: (String, String) -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke(): Unit {
        saveFlow.request(action, message, saveAs)
    }
}
