package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object ResetVideoResponse : (CallUi) -> CallUi {
    /**
     * Clears only incomingRequest; localCameraOn is kept, unlike in DeclineVideo.
     */
    override fun invoke(it: CallUi) = it.copy(video = it.video.copy(incomingRequest = false))
}
