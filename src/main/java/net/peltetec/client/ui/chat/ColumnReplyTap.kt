package net.peltetec.client.ui.chat

import androidx.compose.runtime.State

/** Invokes the current reply handler and reports the tap as handled. */
private class ColumnReplyTap(private val reply: State<() -> Unit>) : () -> Boolean {
    /**
     * Always reports handled, whatever the reply handler does.
     */
    override fun invoke(): Boolean {
        reply.value()
        return true
    }
}
