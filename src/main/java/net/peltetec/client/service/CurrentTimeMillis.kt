package net.peltetec.client.service

/**
 * Wall-clock time in epoch milliseconds, usable wherever a () -> Long clock is expected.
 */
internal object CurrentTimeMillis : () -> Long { override fun invoke() = System.currentTimeMillis() }
