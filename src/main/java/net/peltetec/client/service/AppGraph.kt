package net.peltetec.client.service

import kotlinx.coroutines.delay

// How often to recheck for in-flight work during the grace.
private const val BACKGROUND_POLL_MS = 500L

// Waits while `hasInFlight` reports work, checking every BACKGROUND_POLL_MS and for at most `graceMs`, then calls
// `close`. An idle caller closes at once.
internal suspend fun closeAfterBackgroundGrace(
    hasInFlight: () -> Boolean,
    graceMs: Long,
    close: suspend () -> Unit,
) {
    var waited = 0L
    // A zero or negative graceMs closes at once. Waiting grows in 500 ms steps, so a graceMs of
    // 1200 can wait up to 1500 ms.
    while (waited < graceMs && hasInFlight()) {
        delay(BACKGROUND_POLL_MS)
        waited += BACKGROUND_POLL_MS
    }
    close()
}
