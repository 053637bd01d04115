package net.peltetec.client.service

/** Waits for the launch wipe gate before handling disappearing messages. */
internal suspend fun AppGraph.watchOnStartGate() {
    // Must stay before appBecameActive: this suspends until the gate completes.
    launchWipe.await()
    disappearing.appBecameActive()
}
