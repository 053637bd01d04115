package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object DeclineVideo : (CallUi) -> CallUi {
    /**
     * Also clears request, unlike ClearVideo, which leaves the request pending.
     */
    override fun invoke(it: CallUi) =
        it.copy(video = it.video.copy(camera = false, request = false))
}
