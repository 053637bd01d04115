package net.peltetec.client.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

/** File-tile gesture: invokes the current share handler. */
private class FileShareGesture(private val shareTap: State<() -> Unit>) : (Offset) -> Unit {
    /**
     * Reads the handler at gesture time, so the latest one runs.
     */
    override fun invoke(offset: Offset) {
        shareTap.value()
    }
}
