package net.peltetec.client.model

/**
 * A relay identity-change prompt carrying both the saved and the new pin, so
 * the user can compare them before choosing to replace the saved key.
 */
data class RelayIdentityChange(
    val host: String,
    val savedPin: String,
    val savedVersion: Long?,
    val newPin: String,
    /** null = first relay; non-null = replacing an existing saved server. */
    val replacingHost: String? = null,
) {
    /** Contains two key fingerprints. */
    override fun toString(): String = "RelayIdentityChange(redacted)"
}
