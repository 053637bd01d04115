package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object ResetCamera : (CallUi) -> CallUi {
    /**
     * Same result as ClearVideo: only camera is cleared, everything else is kept.
     */
    override fun invoke(it: CallUi) = it.copy(
        video = it.video.copy(camera = false),
    )
}
