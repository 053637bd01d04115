package net.peltetec.client.ui.chat

import androidx.compose.runtime.State

/** Invokes the current share handler and reports the tap as handled. */
private class ColumnShareTap(private val shareTap: State<() -> Unit>) : () -> Boolean {
    /**
     * Always reports handled, whatever the share handler does.
     */
    override fun invoke(): Boolean {
        shareTap.value()
        return true
    }
}
