package net.peltetec.client.ui.contacts

import androidx.compose.runtime.MutableState
import net.peltetec.client.core.SafetyScanResult

/**
 * Clears the previous scan outcome and starts a new scan.
 */
internal class ScanCancel(private val scanOutcomeState: MutableState<SafetyScanResult?>, private val scanningState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Cleared before scanning starts, so the old result is never shown during the new scan.
        scanOutcomeState.value = null
        scanningState.value = true
    }
}
