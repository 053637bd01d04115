package net.peltetec.client.ui.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Whether the last scanned invite was refused.
 */
internal object ScanRefusedFactory : () -> MutableState<Boolean> {
    /**
     * Starts false so no refusal is shown before the first scan.
     */
    override fun invoke() = mutableStateOf(false)
}
