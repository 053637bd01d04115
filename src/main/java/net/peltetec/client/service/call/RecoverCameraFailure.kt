/*
 * Handles a camera failure by delegating entirely to the controller's onCameraFailed.
 */
package net.peltetec.client.service.call

internal suspend fun CallController.recoverCameraFailure() {
    onCameraFailed()
}
