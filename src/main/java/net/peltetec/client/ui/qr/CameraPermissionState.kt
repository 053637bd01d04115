package net.peltetec.client.ui.qr

/**
 * Immutable snapshot; rememberCameraPermission builds a new one on every recomposition.
 */
class CameraPermissionState(
    val granted: Boolean,
    val deniedOnce: Boolean,
    /** Call from a click handler to launch the system prompt. */
    val request: () -> Unit,
)
