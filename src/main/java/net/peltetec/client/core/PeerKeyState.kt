package net.peltetec.client.core

/**
 * Pin state of a peer's key.
 */
enum class PeerKeyState(val code: Int) {
    NONE(0),
    PINNED(1),
    MISMATCH(2),
    BAD_SIGNATURE(3),
    BLOCKED(4),
    KEM_LEARNED(5),
    /**
     * UNKNOWN is reached only by code -5; from maps every other unknown code to NONE.
     */
    UNKNOWN(-5);

    companion object {
        /** Maps a code to its state; unmatched codes map to [NONE]. */
        fun from(code: Int): PeerKeyState =
            entries.firstOrNull { it.code == code } ?: NONE
    }
}
