package net.peltetec.client.ui.calls

import androidx.compose.runtime.MutableState

// Closes the clear-all dialog without clearing anything.
internal class DismissClearAction(
    private val confirmClear: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only resets the flag; no call records are touched.
     */
    override fun invoke() {
        confirmClear.value = false
    }
}
