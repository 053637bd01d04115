package net.peltetec.client.service

import kotlinx.coroutines.Job
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

// Time away after which the connection is rebuilt rather than only checked.
private const val STALE_AFTER_MS = 30_000L

// Runs when the app comes back to the foreground. Waits for the launch wipe gate and the trust store refresh, then
// reconnects after a long absence unless the background mode keeps the connection; otherwise it only checks it.
internal suspend fun foregroundCheck(graph: AppGraph, trustRefreshed: Job, away: Long?) {
    // Both gates must finish before either connection call below, so no reconnect or check runs
    // ahead of the wipe or the trust reload.
    graph.launchWipe.await()
    trustRefreshed.join()
    // A null away never counts as stale, and exactly 30000 ms does not count either.
    val stale = away != null && away > STALE_AFTER_MS
    if (stale && !graph.background.keepsConnection()) {
        RLog.d(LogEvent.DIAG_FOREGROUND_RECONNECT)
        graph.connection.reconnectNow()
    } else {
        RLog.d(LogEvent.DIAG_FOREGROUND_CHECK)
        graph.connection.networkRestored()
    }
}
