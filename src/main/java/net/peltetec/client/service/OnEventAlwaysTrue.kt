package net.peltetec.client.service

/**
 * Returns true on every call and reads no state.
 */
// Gate used by SessionRecovery.onEvent; always passes.
internal object OnEventAlwaysTrue : () -> Boolean {
    /**
     * Reads no state; onEvent is never held back by this gate.
     */
    override fun invoke(): Boolean = true
}
