/*
 * Returns a copy of the call UI state with the camera on and its error flag cleared.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

/** Turn the camera on and clear its error flag. */
internal object CallTurnCameraOnUpdate : (CallUi) -> CallUi {
    override fun invoke(ui: CallUi): CallUi =
        ui.copy(video = ui.video.copy(cameraOn = true, cameraError = false))
}
