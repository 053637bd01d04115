/*
 * Function object that only sets the reconnect confirmation flag to false and starts nothing else.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState

/** Dismisses the reconnect confirmation. */
private class ResetConfirmAction(
    private val confirmingReconnect: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmingReconnect.value = false
    }
}
