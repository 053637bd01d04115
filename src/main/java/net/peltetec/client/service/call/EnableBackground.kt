/*
 * Turns the camera off and sets pausedForBackground; DisableBackground later clears only that
 * flag.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object EnableBackground : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) =
        it.copy(video = it.video.copy(camera = false, pausedForBackground = true))
}
