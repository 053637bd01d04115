package net.peltetec.client.model

/** The call on screen. */
data class CallUi(
    val callId: String,
    val contactId: String,
    val name: String,
    val direction: CallDirection,
    val phase: CallPhase,
    val connectedAtMs: Long? = null,
    val muted: Boolean = false,
    val route: AudioRoute = AudioRoute.EARPIECE,
    val routes: List<AudioRoute> = emptyList(),
    val poor: Boolean = false,
    val reconnecting: Boolean = false,
    val endText: String? = null,
    val endDetail: String? = null,
    val safetyCompared: Boolean = false,
    val video: VideoUi = VideoUi(),
) {
    /** The speaker button reads off the route, not off a second flag that could drift from it. */
    val speaker: Boolean get() = route == AudioRoute.SPEAKER

    /** Names the call's phase, never who is on it. */
    override fun toString(): String = "CallUi($phase)"
}
