/*
 * Callback that marks the camera overlay as closed by writing false to the shared camera-open
 * state.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

internal class CloseCameraOverlayAction(
    private val cameraOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Camera closed or cancelled.
        cameraOpenDelegate.value = false
    }
}
