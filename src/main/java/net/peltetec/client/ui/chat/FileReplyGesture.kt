package net.peltetec.client.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** File-tile gesture: invokes the current reply handler. */
private class FileReplyGesture(private val reply: State<() -> Unit>) : (Offset) -> Unit {
    /**
     * Reads the handler at gesture time, so the latest one runs.
     */
    override fun invoke(offset: Offset) {
        reply.value()
    }
}
