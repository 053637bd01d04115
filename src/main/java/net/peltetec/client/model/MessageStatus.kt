package net.peltetec.client.model

/** Local delivery states of a message, each with a numeric [code]. */
enum class MessageStatus(val code: Int) {
    SENDING(0),
    SENT(1),
    DELIVERED(2),
    READ(3),
    FAILED(4),
    UNCONFIRMED(5),
    NOT_DELIVERED(6);

    /** True for [DELIVERED] or [READ]. */
    fun isDeliveredOrRead(): Boolean = this == DELIVERED || this == READ

    /**
     * Lookup matches on code, not ordinal, so stored codes stay valid even if the entries are
     * reordered.
     */
    companion object {
        /** Unknown codes map to [FAILED]. */
        fun from(code: Int): MessageStatus = entries.firstOrNull { it.code == code } ?: FAILED
    }
}
