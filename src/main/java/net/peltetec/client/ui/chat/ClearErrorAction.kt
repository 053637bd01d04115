/*
 * Callback that clears the shared error text by setting its state to null.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

internal class ClearErrorAction(
    private val errorDelegate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        errorDelegate.value = null
    }
}
