package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import net.peltetec.client.model.ChatMessage

/** Message menu → Reply: closes the menu, then replies to this message. */
private class ReplyFromMenu(
    private val onReply: (ChatMessage) -> Unit,
    private val message: ChatMessage,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Closes the menu before replying, so it stays closed even if the reply throws.
     */
    override fun invoke() {
        menuOpen.value = false
        onReply(message)
    }
}
