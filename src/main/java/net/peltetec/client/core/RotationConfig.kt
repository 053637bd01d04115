package net.peltetec.client.core

/**
 * Rotation state needed at boot: the identity version, a pending rotation's link batch, its
 * rotation time and the recipients it has not reached.
 *
 * Privacy-sensitive: `toString` is redacted.
 */
data class RotationConfig(
    /** The identity version, or 0 when none is known. */
    val identityVersion: Int = 0,
    /** The pending rotation's link batch (hex), when resuming a pending announce. */
    val linksHex: String? = null,
    /** The rotation time in unix seconds, when resuming. */
    val rotatedAtUnix: Long? = null,
    /** Rotation recipients that were not reached. */
    val unreached: List<String> = emptyList(),
) {
    /**
     * Only toString is overridden. The generated equals, hashCode, copy and componentN still cover
     * every field, including linksHex and unreached.
     */
    override fun toString(): String = "RotationConfig(redacted)"
}
