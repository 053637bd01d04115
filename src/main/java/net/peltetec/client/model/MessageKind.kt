package net.peltetec.client.model

/** The kind of a message row, with its numeric code. */
enum class MessageKind(val code: Int) {
    /**
     * [from] maps these codes back to kinds, so renumbering changes how existing codes decode.
     */
    TEXT(0),
    SYSTEM(1),
    PHOTO(2),
    VOICE(3),
    FILE(4),
    TIMER(5),
    RECOVERY_OFFER(6),
    KEY_EVENT(7),
    /**
     * Neither media nor a system line.
     */
    BLOCKED_FILE(8),
    CALL(9);

    /** Rows that carry media. */
    val isMedia: Boolean get() = this == PHOTO || this == VOICE || this == FILE

    /** Rows drawn as a centered event line rather than from the lane edge. */
    val isSystemLine: Boolean
        get() = this == SYSTEM || this == TIMER || this == RECOVERY_OFFER || this == KEY_EVENT ||
            this == CALL

    /**
     * Any unknown code, including one added later, decodes as TEXT.
     */
    companion object {
        /** The kind for [code]; unknown codes map to [TEXT]. */
        fun from(code: Int): MessageKind = entries.find { it.code == code } ?: TEXT
    }
}
