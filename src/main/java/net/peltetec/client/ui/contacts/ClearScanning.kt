/*
 * Callback that ends scanning by setting the shared scanning flag to false.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.runtime.MutableState

internal class ClearScanning(private val scanningState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        scanningState.value = false
    }
}
