package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object ResetVideoResponse : (CallUi) -> CallUi {
    /**
     * Clears only request; camera is kept, unlike in DeclineVideo.
     */
    override fun invoke(it: CallUi) = it.copy(video = it.video.copy(request = false))
}
