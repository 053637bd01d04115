/*
 * Names the integer codes the core reports, numbered without gaps from SUCCESS at 0 to
 * RESEAL_FAILED at 37. Unlike ConnectionState.from, lookup here returns null for an unknown code
 * instead of falling back to a default.
 */
package net.peltetec.client.core

/** Error codes returned by the core. */
enum class CoreError(val code: Int) {
    SUCCESS(0),
    INVALID_CONFIG(1),
    NETWORK_UNREACHABLE(2),
    AUTHENTICATION_FAILED(3),
    INVALID_RECIPIENT(4),
    SESSION_NOT_ESTABLISHED(5),
    ALREADY_CONNECTED(6),
    NOT_CONNECTED(7),
    INTERNAL(8),
    INVALID_PARAMETER(9),
    PEER_KEY_REJECTED(10),
    PEER_KEY_UNVERIFIED(11),
    PEER_NOT_ACCEPTED(12),
    PEER_BLOCKED(13),
    KEY_AUTH_REJECTED(14),
    SERVER_TOO_NEW(15),
    NO_CHANNEL_BINDING(16),
    PIN_CONFLICT(17),
    AGREEMENT_KEY_IN_USE(18),
    NO_PINNED_KEYS(19),
    SAFETY_NUMBER_CHANGED(20),
    RELAY_IDENTITY_INVALID(21),
    RELAY_PIN_REQUIRED(22),
    RELAY_IDENTITY_CHANGED(23),
    ROTATION_TOO_SOON(24),
    STATE_PERSIST_FAILED(25),
    RESEND_REFUSED(26),
    NO_KEM_KEY(27),
    FILE_TOO_LARGE(28),
    FOREGROUND_CONNECTED(29),
    FILE_BLOCKED(30),
    RELAY_NO_CALLS(31),
    CALL_IN_PROGRESS(32),
    NO_SUCH_CALL(33),
    VIDEO_UNAVAILABLE(34),
    RELAY_NO_VIDEO(35),
    VIDEO_TOO_SOON(36),
    RESEAL_FAILED(37);

    /**
     * from scans all 38 entries in order, so a code such as 38 or -1 matches none of them and
     * gives null.
     */
    companion object {
        /** The error for [code], or null for an unknown code. */
        fun from(code: Int): CoreError? = entries.firstOrNull { it.code == code }
    }
}
