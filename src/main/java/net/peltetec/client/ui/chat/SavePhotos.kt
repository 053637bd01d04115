package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.SaveAction

/** Message menu → Save to photos: closes the menu, then saves. */
private class SavePhotos(
    private val save: (ChatMessage, SaveAction) -> Unit,
    private val message: ChatMessage,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Closes the menu before saving, so it is already closed even if the save throws.
     */
    override fun invoke() {
        menuOpen.value = false
        save(message, SaveAction.PHOTOS)
    }
}
