package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal object CameraFailed : (CallUi) -> CallUi {
    /**
     * Also clears pausedForBackground, unlike ResetCamera, which only turns the camera flag off.
     */
    override fun invoke(it: CallUi) = it.copy(
        video = it.video.copy(camera = false, pausedForBackground = false),
    )
}
