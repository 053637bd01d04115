package net.peltetec.client.service.call

import net.peltetec.client.model.CallEvent
import net.peltetec.client.model.CallUi

internal class UpdateVideo(private val e: CallEvent.Video) : (CallUi) -> CallUi {
    /**
     * Overwrites these seven video fields from the event; camera, pausedForBackground and
     * notice keep their current values.
     */
    override fun invoke(it: CallUi) = it.copy(
        video = it.video.copy(
            available = e.available,
            agreed = e.agreed,
            peerCamera = e.peerCamera,
            peerShown = e.peerShown,
            pausedIn = e.pausedIn,
            banner = e.banner,
            request = e.requestIn,
        ),
    )
}
