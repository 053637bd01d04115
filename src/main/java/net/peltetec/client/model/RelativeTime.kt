package net.peltetec.client.model

import android.icu.text.RelativeDateTimeFormatter
import java.util.Locale

/**
 * Localized relative timestamps, built on the platform's
 * [RelativeDateTimeFormatter] so every locale (including RTL) comes out of
 * the same formatter rather than a hand-placed string.
 */
object RelativeTime {
    /**
     * Decomposes milliseconds into a (largest fitting unit, magnitude) pair,
     * or `null` when under one second.
     */
    fun parts(deltaMs: Long): Pair<RelativeDateTimeFormatter.RelativeUnit, Long>? {
        // Integer division truncates, so 1,999 ms counts as 1 s. Negative deltas clamp to 0 and
        // read as "now".
        val seconds = maxOf(0L, deltaMs / 1000)
        return when {
            // Only the largest fitting unit is kept and the remainder is dropped. For example,
            // 5,400 s (1.5 h) gives HOURS to 1.
            seconds >= 86_400L -> RelativeDateTimeFormatter.RelativeUnit.DAYS to (seconds / 86_400)
            seconds >= 3_600L -> RelativeDateTimeFormatter.RelativeUnit.HOURS to (seconds / 3_600)
            seconds >= 60L -> RelativeDateTimeFormatter.RelativeUnit.MINUTES to (seconds / 60)
            seconds >= 1L -> RelativeDateTimeFormatter.RelativeUnit.SECONDS to seconds
            else -> null // "now" (< 1s)
        }
    }

    /**
     * Formats [deltaMs] as "now", "tomorrow" for exactly one day, or
     * "in N units" otherwise.
     */
    fun named(deltaMs: Long, locale: Locale = Locale.getDefault()): String {
        val formatter = RelativeDateTimeFormatter.getInstance(locale)
        val parts = parts(deltaMs)
        return when {
            parts == null -> formatter.format(
                RelativeDateTimeFormatter.Direction.PLAIN,
                RelativeDateTimeFormatter.AbsoluteUnit.NOW,
            )
            // One whole day, meaning 86,400 to 172,799 s, reads as "tomorrow". Two days reads as
            // "in 2 days".
            parts.first == RelativeDateTimeFormatter.RelativeUnit.DAYS && parts.second == 1L ->
                formatter.format(
                    RelativeDateTimeFormatter.Direction.NEXT,
                    RelativeDateTimeFormatter.AbsoluteUnit.DAY,
                )
            else -> formatter.format(parts.second.toDouble(), RelativeDateTimeFormatter.Direction.NEXT, parts.first)
        }
    }
}
