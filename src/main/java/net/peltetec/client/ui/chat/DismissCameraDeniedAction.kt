/*
 * Callback that resets the shared camera-denied flag to false, without opening settings as
 * OpenAppSettingsAction does.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissCameraDeniedAction(
    private val cameraDeniedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cameraDeniedDelegate.value = false
    }
}
