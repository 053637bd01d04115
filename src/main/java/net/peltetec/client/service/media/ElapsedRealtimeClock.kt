package net.peltetec.client.service.media

import android.os.SystemClock

/** Monotonic clock that recordings are timed against. */
internal val elapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
