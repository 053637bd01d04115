/*
 * Callback that sets the shared camera-open flag to false, with the same effect as
 * CloseCameraOverlayAction.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissCameraAction(
    private val cameraOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cameraOpenDelegate.value = false
    }
}
