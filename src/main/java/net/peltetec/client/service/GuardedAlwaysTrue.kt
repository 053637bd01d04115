package net.peltetec.client.service

// Guard used by SessionRecovery.guarded; always passes.
internal object GuardedAlwaysTrue : () -> Boolean {
    /**
     * Reads no state, so every call gives the same result.
     */
    override fun invoke(): Boolean = true
}
