package net.peltetec.client.ui.chat

import androidx.compose.runtime.State

/** Invokes the current retry handler and reports the tap as handled. */
private class ColumnRetryTapAgain(private val retry: State<() -> Unit>) : () -> Boolean {
    /**
     * Always reports handled, whatever the retry handler does.
     */
    override fun invoke(): Boolean {
        retry.value()
        return true
    }
}
