package net.peltetec.client.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import net.peltetec.client.service.AppGraph

/**
 * Marks the chat with [contactId] as no longer visible when disposed.
 */
class ChatChannelDisposable(
    private val graph: AppGraph,
    private val contactId: String,
) : DisposableEffectResult {

    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        graph.chat.setVisible(contactId, false)
    }
}
