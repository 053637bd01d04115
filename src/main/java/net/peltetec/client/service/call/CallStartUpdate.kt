/*
 * Call-start state update: returns a copy of the call UI state with the camera off.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

/** A call has begun: the camera starts off. */
internal object CallStartUpdate : (CallUi) -> CallUi {
    override fun invoke(ui: CallUi): CallUi =
        ui.copy(video = ui.video.copy(camera = false))
}
