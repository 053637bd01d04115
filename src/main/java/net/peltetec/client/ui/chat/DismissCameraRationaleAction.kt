/*
 * Callback that clears only the camera-rationale flag, without launching the permission request
 * that RequestCameraPermissionAction makes.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissCameraRationaleAction(
    private val cameraRationaleDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cameraRationaleDelegate.value = false
    }
}
