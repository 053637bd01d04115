package net.peltetec.client.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** Bubble gesture: invokes the current reply handler. */
private class ColumnReplyGesture(private val reply: State<() -> Unit>) : (Offset) -> Unit {
    /**
     * Reads the handler at gesture time, so the latest one runs.
     */
    override fun invoke(offset: Offset) {
        reply.value()
    }
}
