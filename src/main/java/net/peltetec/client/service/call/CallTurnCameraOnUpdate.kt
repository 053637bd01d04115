/*
 * Returns a copy of the call UI state with the camera on.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

/** Turn the camera on. */
internal object CallTurnCameraOnUpdate : (CallUi) -> CallUi {
    override fun invoke(ui: CallUi): CallUi =
        ui.copy(video = ui.video.copy(camera = true))
}
