package net.peltetec.client.model

/** The call screen's phase. */
enum class CallPhase {
    CALLING,
    RINGING,
    INCOMING,
    CONNECTING,
    ACTIVE,
    ENDED
}
