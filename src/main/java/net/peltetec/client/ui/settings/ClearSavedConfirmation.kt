/*
 * Closes the saved-identity confirmation by setting its shared pending value to null.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState

/** Dismisses the saved-identity confirmation. */
internal class ClearSavedConfirmation(
    private val confirmingSaved: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmingSaved.value = null
    }
}
