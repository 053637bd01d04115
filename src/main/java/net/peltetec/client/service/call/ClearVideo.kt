package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object ClearVideo : (CallUi) -> CallUi {
    /**
     * Turns off only the local camera; request and pausedForBackground stay as they were.
     */
    override fun invoke(it: CallUi) =
        it.copy(video = it.video.copy(camera = false))
}
