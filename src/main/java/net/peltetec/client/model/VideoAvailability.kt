package net.peltetec.client.model

/**
 * Whether a conversation can switch to video, and if not, which part is missing.
 */
enum class VideoAvailability(val wire: String) {
    UNKNOWN("unknown"),
    YES("yes"),
    PEER("peer"),
    RELAY("relay");

    /**
     * Matching is exact and case-sensitive, so "Yes" gives null, not YES.
     */
    companion object {
        /** The entry whose wire value is [s], or null if there is none. */
        fun from(s: String): VideoAvailability? = entries.firstOrNull { it.wire == s }
    }
}
