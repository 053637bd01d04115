/*
 * Encodes text bodies as one format byte (1) followed by UTF-8; decode returns null for empty
 * input or any other leading byte.
 */
package net.peltetec.client.service.storage

object MessageBody {
    // Leading format byte of an encoded text body.
    private const val VERSION: Byte = 1

    fun encode(text: String): ByteArray = byteArrayOf(VERSION) + text.toByteArray(Charsets.UTF_8)

    fun decode(plain: ByteArray): String? =
        if (plain.isNotEmpty() && plain[0] == VERSION) {
            String(plain, 1, plain.size - 1, Charsets.UTF_8)
        } else {
            null
        }
}
