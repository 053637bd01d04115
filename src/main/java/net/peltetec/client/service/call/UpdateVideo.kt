package net.peltetec.client.service.call

import net.peltetec.client.model.CallEvent
import net.peltetec.client.model.CallUi

internal class UpdateVideo(private val e: CallEvent.Video) : (CallUi) -> CallUi {
    /**
     * Overwrites these seven video fields from the event; localCameraOn, backgroundActive and
     * notice keep their current values.
     */
    override fun invoke(it: CallUi) = it.copy(
        video = it.video.copy(
            peerAvailable = e.available,
            canReceive = e.agreed,
            peerCameraOn = e.peerCamera,
            sharing = e.peerShown,
            muted = e.pausedIn,
            banner = e.banner,
            incomingRequest = e.requestIn,
        ),
    )
}
