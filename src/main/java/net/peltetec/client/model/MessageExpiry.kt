package net.peltetec.client.model

/** A SENT or UNCONFIRMED message expires once [EXPIRED_AFTER_MS] have passed since it was sent. */
object MessageExpiry {
    /** 72 hours. */
    const val EXPIRED_AFTER_MS = 72L * 3_600_000L

    /**
     * The boundary is inclusive: a message sent at 0 is expired at 259_200_000. Other statuses
     * never expire.
     */
    fun isExpired(status: MessageStatus, sentAtMs: Long, nowMs: Long): Boolean =
        (status == MessageStatus.SENT || status == MessageStatus.UNCONFIRMED) &&
            nowMs - sentAtMs >= EXPIRED_AFTER_MS

    /** Only an UNCONFIRMED message warns of a possible duplicate on resend. */
    fun needsDuplicateWarning(status: MessageStatus, sentAtMs: Long, nowMs: Long): Boolean =
        status == MessageStatus.UNCONFIRMED
}
