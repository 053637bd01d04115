package net.peltetec.client.ui.contacts

import androidx.compose.runtime.MutableState

/**
 * Closes the confirmation dialog without recording anything.
 */
internal class ConfirmDismiss(private val confirmingState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only the dialog flag changes; the digits and scan state stay as they are.
        confirmingState.value = false
    }
}
