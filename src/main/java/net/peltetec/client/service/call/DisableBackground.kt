package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object DisableBackground : (CallUi) -> CallUi {
    /**
     * Does not restore camera; the camera flag stays as it was.
     */
    override fun invoke(it: CallUi) =
        it.copy(video = it.video.copy(pausedForBackground = false))
}
