package net.peltetec.client.service

/**
 * What an on-wire copy of a stored bubble can be rebuilt into. [Locked] and
 * [Gone] are kept apart: a locked vault may be readable again after an unlock,
 * while a gone copy cannot be recovered by reading again.
 */
sealed interface StoredLoad {
    /** What will go on the wire. */
    class Ready(
        val wire: Wire,
    ) : StoredLoad {
        /**
         * Ready is a plain class with its own toString, so logging a result never prints the text
         * or bytes it carries.
         */
        override fun toString(): String = "Ready(redacted)"
    }

    /** The bytes come from the media vault and the vault is locked right now. */
    data object Locked : StoredLoad

    /** There is no copy this installation could hand to the core. */
    data object Gone : StoredLoad
}
