/*
 * Implements VideoPlatform with no video: each start, switch and permission query returns false,
 * and every other call does nothing.
 */
package net.peltetec.client.service.call.video

/** Video-less platform. */
object NoVideo : VideoPlatform {
    /**
     * Ignores front and reports failure, so no camera ever starts.
     */
    override fun startCamera(front: Boolean): Boolean = false
    override fun stopCamera() {}
    override fun switchCamera(): Boolean = false
    override fun cameraGranted(): Boolean = false
    override fun keyguardLocked(): Boolean = false
    override fun startRemote(codec: Int?) {}
    override fun stopRemote() {}
    override fun setLifecycleListener(l: ((Boolean) -> Unit)?) {}
    override fun stopAll() {}
}
