/*
 * A single-method Ed25519 check of a signature over a message for a public key.
 */
package net.peltetec.client.service.update

/** Raw Ed25519 check. */
fun interface Ed25519Check {
    fun check(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean
}
