package net.peltetec.client.service

/**
 * Wall-clock time in epoch milliseconds, usable wherever a () -> Long clock is expected.
 */
// Wall-clock source for SessionRecovery.
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, not monotonic: it jumps if the device clock changes.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
