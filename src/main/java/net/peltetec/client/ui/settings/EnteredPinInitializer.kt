package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial, empty state for the manually entered server identity. */
internal object EnteredPinInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        // Each call makes a new empty state, so callers never share one value.
        return mutableStateOf("")
    }
}
