/*
 * Closes the message menu, then hands the message to the save callback with the share action.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.SaveAction

/** Message menu → Share: closes the menu, then shares. */
private class SaveShare(
    private val save: (ChatMessage, SaveAction) -> Unit,
    private val message: ChatMessage,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the menu closes even if save throws.
        menuOpen.value = false
        save(message, SaveAction.SHARE)
    }
}
