package net.peltetec.client.service

// Wall-clock source for SessionRecovery.
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, not monotonic: it jumps if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
