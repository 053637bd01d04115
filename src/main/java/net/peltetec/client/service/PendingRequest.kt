package net.peltetec.client.service

/** A parked inbound handshake request awaiting accept/decline, with its key material.
 *  `receivedAt` (epoch ms) is when the request arrived; `localId` defaults to 0.
 *  It can be accepted only when `agreement` is non-empty. `toString` redacts all fields. */
data class PendingRequest(
    val identity: String,
    val agreement: String,
    val kem: String,
    val issuedHour: Long,
    val introId: String?,
    val introText: String?,
    val introSentAtMs: Long,
    val keyVersion: Int,
    val receivedAt: Long,
    val localId: Long = 0,
) {
    /**
     * An empty agreement blocks acceptance; no other field is checked here.
     */
    val canAccept: Boolean get() = agreement.isNotEmpty()
    /**
     * Redacted so that logging a request never prints its identity or key material.
     */
    override fun toString(): String = "PendingRequest(redacted)"
}
