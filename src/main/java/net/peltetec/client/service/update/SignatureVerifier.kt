package net.peltetec.client.service.update

/** Verifies a base64 signature over raw message bytes. */
fun interface SignatureVerifier {
    /**
     * The message is raw bytes and the signature is base64 text. The result is false when they do
     * not match.
     */
    fun verify(message: ByteArray, signatureB64: String): Boolean
}
