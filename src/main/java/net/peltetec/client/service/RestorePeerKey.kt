/*
 * Holds a peer's earlier key and optional KEM key, pinning them back through the service core when
 * invoked.
 */
package net.peltetec.client.service

/** Restores the previous peer pin. */
internal class RestorePeerKey(
    private val service: ContactService,
    private val ik: String,
    private val previous: String,
    private val previousKem: String?,
) : () -> Unit {
    override fun invoke() {
        // A null previousKem is passed through unchanged.
        service.core.pinPeerKey(ik, previous, previousKem)
    }
}
