package net.peltetec.client.ui.contacts

import androidx.compose.runtime.MutableState

/**
 * Toggles whether the safety number digits are shown.
 */
internal class ToggleShowCode(private val showingCodeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Reads and writes the same state, so each call flips it exactly once.
        showingCodeState.value = !showingCodeState.value
    }
}
