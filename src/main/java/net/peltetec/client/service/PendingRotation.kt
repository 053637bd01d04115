package net.peltetec.client.service

/**
 * A staged identity rotation that can be resumed.
 *
 * @property newVersion the state version this rotation establishes
 * @property links the exact link set to announce
 */
data class PendingRotation(
    val newVersion: Int,
    val links: String,
    val newIdentity: String,
    val newAgreement: String,
    val atMs: Long,
    val announcing: Boolean,
) {
    /**
     * Keeps the new identity and agreement values out of string output such as logs.
     */
    override fun toString() = "PendingRotation(redacted)"
}
