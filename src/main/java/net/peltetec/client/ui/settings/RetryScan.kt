package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Clears the error and restarts the `rk:1:` QR scan with a new scanner. */
internal class RetryScan(
    private val errorText: MutableState<String?>,
    private val generation: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        errorText.value = null
        // Raising the generation changes the scanner's key, so a fresh scanner starts with the
        // error cleared.
        generation.intValue = generation.intValue + 1
    }
}
