/*
 * Handler that hides a dropdown menu by setting the shared visibility state to false.
 */
package net.peltetec.client.ui.calls

import androidx.compose.runtime.MutableState

private class CloseMenuAction(
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
    }
}
