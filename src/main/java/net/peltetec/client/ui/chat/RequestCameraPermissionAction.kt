/*
 * Callback that clears the camera-rationale flag, then asks the system for the CAMERA permission
 * through the supplied launcher, whose registered result callback receives the granted Boolean.
 */
package net.peltetec.client.ui.chat

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class RequestCameraPermissionAction(
    private val askCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraRationaleDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cameraRationaleDelegate.value = false
        askCamera.launch(Manifest.permission.CAMERA)
    }
}
