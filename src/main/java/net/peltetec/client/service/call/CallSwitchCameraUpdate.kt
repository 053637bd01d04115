/*
 * Returns a copy of the call UI state with the front/back camera flag inverted and nothing else
 * changed.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

/** Flip the local camera between front and back. */
internal object CallSwitchCameraUpdate : (CallUi) -> CallUi {
    override fun invoke(ui: CallUi): CallUi =
        ui.copy(video = ui.video.copy(frontCamera = !ui.video.frontCamera))
}
