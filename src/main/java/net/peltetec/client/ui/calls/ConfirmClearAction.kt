package net.peltetec.client.ui.calls

import androidx.compose.runtime.MutableState

// Confirm action of the clear-all dialog: closes it, then clears all calls.
internal class ConfirmClearAction(
    private val onClearAll: () -> Unit,
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Hides the dialog first, then runs onClearAll.
     */
    override fun invoke() {
        confirmClear.value = false
        onClearAll()
    }
}
