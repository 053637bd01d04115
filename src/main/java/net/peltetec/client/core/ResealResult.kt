package net.peltetec.client.core

/**
 * The outcome of resealing one state record under a new key.
 */
sealed interface ResealResult {
    /**
     * Both outcomes carry the record key, so each result can be tied to its input record.
     */
    val recordKey: String

    /** Resealed under the new key; [sealed] is the new envelope. */
    class Resealed(override val recordKey: String, val sealed: ByteArray) : ResealResult {
        /**
         * This is a plain class, so equality is by identity and toString must be hand-written to
         * keep the envelope bytes out of logs.
         */
        override fun toString(): String = "Resealed($recordKey, <redacted>)"
    }

    /** Already on the new key; nothing to write. */
    class AlreadyNewKey(override val recordKey: String) : ResealResult
}
