package net.peltetec.client.service

// Gate used by SessionRecovery.resendFallback; always passes.
internal object ResendFallbackAlwaysTrue : () -> Boolean {
    /**
     * Reads no state; resendFallback is never held back by this gate.
     */
    override fun invoke(): Boolean = true
}
