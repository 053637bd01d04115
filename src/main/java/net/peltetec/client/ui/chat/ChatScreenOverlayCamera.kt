package net.peltetec.client.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** In-app camera overlay. A capture and a cancel are each handed to a remembered callback. */
@Composable
internal fun ChatScreenOverlayCamera(cameraOpen: MutableState<Boolean>, pending: MutableState<Pending?>) {
    // Each remember is keyed on the states its callback uses, so recomposition reuses the callback
    // until those states change.
    CameraCapture(
        onCaptured = remember(cameraOpen, pending) { OnCameraPhotoCaptured(cameraOpen, pending) },
        onClose = remember(cameraOpen) { CloseCameraOverlayAction(cameraOpen) },
    )
}
