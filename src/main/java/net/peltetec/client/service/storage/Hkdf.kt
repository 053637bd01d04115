/*
 * Derives key material with HKDF over HMAC-SHA256. It extracts a pseudorandom key from ikm and the
 * salt, then expands it block by block with info and a one-byte counter.
 */
package net.peltetec.client.service.storage

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object Hkdf {
    fun sha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        // The limit is 255 blocks of 32 bytes, as the counter must fit in one byte.
        require(length in 1..255 * 32)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(if (salt.isEmpty()) ByteArray(32) else salt, "HmacSHA256"))
        val pseudoRandomKey = mac.doFinal(ikm)
        mac.init(SecretKeySpec(pseudoRandomKey, "HmacSHA256"))
        val out = ByteArray(length)
        var previous = ByteArray(0)
        var offset = 0
        var counter = 1
        while (offset < length) {
            mac.update(previous)
            mac.update(info)
            mac.update(counter.toByte())
            previous.fill(0)
            previous = mac.doFinal()
            // Example: for length 40, the first block gives 32 bytes and the second gives 8.
            val take = minOf(previous.size, length - offset)
            System.arraycopy(previous, 0, out, offset, take)
            offset += take
            counter++
        }
        pseudoRandomKey.fill(0)
        previous.fill(0)
        return out
    }
}
