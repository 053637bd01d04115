package net.peltetec.client.model

/**
 * The conversation's video-call display state.
 *
 * @property isVideoCall Whether the call that created this conversation was a video call.
 * @property available Whether the peer can send video right now.
 * @property agreed Mutual consent on video.
 * @property camera My camera's requested power -- "send your video".
 * @property peerCamera The peer's last announced power -- "wants to see your video".
 * @property peerShown My local display choice of the peer's video.
 * @property pausedIn Inbound video paused, not agreed -- "wants to show video".
 * @property banner The surfaced session banner, or [Banner.NONE].
 * @property request Whether a pending request card is shown.
 * @property notice The persistent video notice, or null.
 * @property frontCamera Whether the front camera is selected.
 * @property pausedForBackground Pause while the app is in the background.
 */
data class VideoUi(
    val isVideoCall: Boolean = false,
    val available: VideoAvailability = VideoAvailability.UNKNOWN,
    val agreed: Boolean = false,
    val camera: Boolean = false,
    val peerCamera: Boolean = false,
    val peerShown: Boolean = false,
    val pausedIn: Boolean = false,
    val banner: Banner = Banner.NONE,
    val request: Boolean = false,
    val notice: VideoNotice? = null,
    val frontCamera: Boolean = true,
    val pausedForBackground: Boolean = false,
) {
    /** Video is on: consent plus at least one stream requested (either direction). */
    val on: Boolean get() = agreed && (camera || peerCamera)
}
