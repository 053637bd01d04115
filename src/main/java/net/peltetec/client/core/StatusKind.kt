/*
 * Gives each recoverable core status a fixed integer code, and looks kinds up by code.
 */
package net.peltetec.client.core

/** Kind of recoverable core status. */
enum class StatusKind(val code: Int) {
    DECRYPT_FAILED(1),
    PEER_UNDELIVERED(2),
    PEER_SESSION_RESET(3),
    SESSION_REPLACED(4),
    SEND_NOT_ACCEPTED(5),
    ACK_UNKNOWN(6),
    QUEUED_SEND_LOST(7),
    STATE_PERSIST_FAILED(8),
    STATE_RESTORE_FAILED(9),
    RESEND_ELIGIBLE(10),
    CALL_EVENTS(11);

    /**
     * Returns null for unmatched codes, such as 0 or 12.
     */
    companion object { fun from(code: Int): StatusKind? = entries.firstOrNull { it.code == code } }
}
