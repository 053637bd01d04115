package net.peltetec.client.core

/**
 * Result of pinning a peer.
 */
enum class PinResult(val code: Int) {
    OK(0),
    INVALID(-1),
    CONFLICT(-2),
    UNINITIALIZED(-3),
    AGREEMENT_KEY_IN_USE(-4);

    /**
     * Unrecognised codes fold into INVALID, which callers cannot tell apart from a real -1.
     */
    companion object {
        /** Maps a code to its result; unmatched codes map to [INVALID]. */
        fun from(code: Int): PinResult = entries.firstOrNull { it.code == code } ?: INVALID
    }
}
