/*
 * Function object that sets the scanning flag to true and does nothing else.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState

/** Starts scanning a server identity. */
private class ScanPinAction(private val scanningPin: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        scanningPin.value = true
    }
}
