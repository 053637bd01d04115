package net.peltetec.client.ui.chat

/**
 * Decides when a chosen clip may be sealed — by its live capture state.
 *
 * Sealing needs the session to be streaming and, when a stale state may linger from a previous
 * session, either a not-streaming state seen since bind or [FALLBACK_MS] elapsed since bind.
 */
internal class ShutterGate(
    /** The video session may still carry a state meant for its predecessor. */
    private val stalePossible: Boolean,
    /** Bind time, for the fallback. */
    private val boundAtMs: Long = 0L,
) {
    private var streaming = false
    /**
     * Without a possible stale state, the check starts satisfied. Otherwise a not-streaming state,
     * or the fallback, must come first.
     */
    private var sawNotStreaming = !stalePossible

    /** Feed a capture-state change; says whether sealing is now allowed. */
    fun onStream(isStreaming: Boolean, nowMs: Long = boundAtMs): Boolean {
        streaming = isStreaming
        // The flag latches. Once a not-streaming state is seen, any later streaming state may seal
        // at once.
        if (!isStreaming) sawNotStreaming = true
        return ready(nowMs)
    }

    /** Whether a seal is allowed at [nowMs] — the fallback predicate, callable with no new signal. */
    fun ready(nowMs: Long): Boolean =
        streaming && (sawNotStreaming || nowMs - boundAtMs >= FALLBACK_MS)

    companion object {
        /** How long after bind a streaming session may seal without a not-streaming state seen. */
        const val FALLBACK_MS = 1500L
    }
}
