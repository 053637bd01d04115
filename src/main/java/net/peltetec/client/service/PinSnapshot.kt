package net.peltetec.client.service

/** The persisted trust state: pinned entries and blocked ids. */
data class PinSnapshot(
    val pins: List<PinEntry>,
    val blocked: List<String>,
) {
    /**
     * Keeps pinned keys and blocked ids out of string output.
     */
    override fun toString() = "PinSnapshot(redacted)"
}
