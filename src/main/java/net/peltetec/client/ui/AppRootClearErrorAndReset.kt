/*
 * Clears the shown error first, then calls onReset, so the error is already gone when the reset
 * callback runs.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState

internal class AppRootClearErrorAndReset(
    private val onReset: () -> Unit,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        error.value = null
        onReset()
    }
}
