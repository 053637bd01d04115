package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state for the manual entry toggle; starts closed. */
internal object ManualEntryInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        // Each call makes a new state, so every caller starts with the entry closed.
        return mutableStateOf(false)
    }
}
