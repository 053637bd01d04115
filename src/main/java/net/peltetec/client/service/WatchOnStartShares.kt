package net.peltetec.client.service

/** Removes shared temp files older than one minute. */
internal fun AppGraph.watchOnStartShares() {
    // The unit is milliseconds: 60_000 is 60 seconds.
    shareTemp.removeOlderThan(60_000L)
}
