package net.peltetec.client.model

/** Keeps a sender's timestamp within sanity bounds of the local clock. */
object IncomingTimestamp {
    /** A sender may be at most 5 minutes fast. */
    const val MAX_AHEAD_MS = 5 * 60_000L

    /** ...or at most 72 hours slow. */
    const val MAX_BEHIND_MS = 72 * 3_600_000L

    /** Out-of-bounds stamps are clamped in, not rejected. */
    fun clamp(senderMs: Long, nowMs: Long): Long =
        senderMs.coerceIn(nowMs - MAX_BEHIND_MS, nowMs + MAX_AHEAD_MS)
}
