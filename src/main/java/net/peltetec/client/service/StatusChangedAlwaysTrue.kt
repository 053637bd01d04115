package net.peltetec.client.service

// Gate used by SessionRecovery.statusChanged; always passes.
internal object StatusChangedAlwaysTrue : () -> Boolean {
    /**
     * Reads no state; statusChanged is never held back by this gate.
     */
    override fun invoke(): Boolean = true
}
