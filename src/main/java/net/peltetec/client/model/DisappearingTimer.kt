package net.peltetec.client.model

/**
 * Disappearing-message durations. The duration is a whole number of seconds;
 * this enum is the set a user can choose.
 */
enum class DisappearingTimer(val secs: Int, val label: String, val shortLabel: String) {
    /**
     * OFF is the only entry with 0 seconds and an empty short label.
     */
    OFF(0, "Off", ""),
    FIVE_MINUTES(300, "5 minutes", "5m"),
    ONE_HOUR(3_600, "1 hour", "1h"),
    ONE_DAY(86_400, "1 day", "1d"),
    ONE_WEEK(604_800, "1 week", "1w"),
    /**
     * 2_419_200 is 4 × 604_800, well within Int.
     */
    FOUR_WEEKS(2_419_200, "4 weeks", "4w");

    /**
     * from(600) gives null because only exact entries match; UNREAD_BACKSTOP_MS equals
     * ONE_WEEK.secs × 1000.
     */
    companion object {
        /** The timer with exactly [secs] seconds, or null if none matches. */
        fun from(secs: Int): DisappearingTimer? = entries.firstOrNull { it.secs == secs }

        /** Backstop for unread messages under a timer, in milliseconds (one week). */
        const val UNREAD_BACKSTOP_MS = 604_800_000L
    }
}
