package net.peltetec.client.service

// Gate used by SessionRecovery.onEvent; always passes.
internal object OnEventAlwaysTrue : () -> Boolean {
    /**
     * Reads no state; onEvent is never held back by this gate.
     */
    override fun invoke(): Boolean = true
}
