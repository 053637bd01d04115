package net.peltetec.client.service.call.video

/**
 * The video seam the call controller drives: the local camera, the peer's decoded video, and the
 * facts that decide whether the camera may open (permission, lock screen, process lifecycle).
 */
interface VideoPlatform {
    /** Opens the camera and starts sending; false when it did not open. */
    fun startCamera(frontFacing: Boolean): Boolean
    fun stopCamera()
    /** Restarts the camera facing the other way; false when it is not running or did not reopen. */
    fun switchCamera(): Boolean
    fun cameraGranted(): Boolean
    fun keyguardLocked(): Boolean
    fun cameraRunning(): Boolean = false
    /** Decodes the peer's video: codec 0 is H.265, 1 is H.264, null is not negotiated yet. */
    fun startRemote(codec: Int?)
    fun stopRemote()
    fun stopAll()
    /** [l] gets true when the process goes to the background and false when it returns. */
    fun setLifecycleListener(l: ((Boolean) -> Unit)?)
    /** [l] runs after the camera failed on its own and was stopped. */
    fun setCameraFailedListener(l: (() -> Unit)?) {}
}
