/*
 * Handler that shows a dropdown menu by setting the shared visibility state to true.
 */
package net.peltetec.client.ui.calls

import androidx.compose.runtime.MutableState

private class OpenMenuAction(
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
