/*
 * Click handler that closes the confirmation prompt by setting its flag to false.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState

internal class AppRootCancelConfirm(
    private val confirming: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirming.value = false
    }
}
