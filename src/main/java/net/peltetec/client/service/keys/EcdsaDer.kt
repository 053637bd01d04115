package net.peltetec.client.service.keys

/**
 * JCA emits ECDSA signatures as ASN.1 DER `SEQUENCE { INTEGER r, INTEGER s }`. [toRaw]
 * re-encodes them as fixed-width `r‖s`, zero-padding/stripping to exactly 32 bytes per
 * component, and returns null on ANY structural oddity.
 */
object EcdsaDer {
    fun toRaw(der: ByteArray): ByteArray? {
        var pos = 0

        // Returns the unsigned byte value, or null at the end of the input.
        fun next(): Int? = if (pos < der.size) der[pos++].toInt() and 0xff else null

        fun integer(): ByteArray? {
            if (next() != 0x02) return null
            val len = next() ?: return null
            // 33 allows one sign-pad zero ahead of a 32-byte value.
            if (len == 0 || len > 33 || pos + len > der.size) return null
            var c = der.copyOfRange(pos, pos + len)
            pos += len
            // Strict DER integer: non-negative (high bit clear, except the one leading 0x00 that
            // disambiguates a 0x80.. value) and minimally encoded (no needless leading 0x00).
            if (c[0].toInt() and 0x80 != 0) return null // negative INTEGER
            if (c.size > 1 && c[0].toInt() == 0 && c[1].toInt() and 0x80 == 0) return null // non-minimal
            if (c.size == 33) { // a legal DER sign-pad zero residual — demand IT, then strip it
                if (c[0].toInt() != 0) return null
                c = c.copyOfRange(1, 33)
            }
            // Short values are left-padded; a 31-byte r gets one zero byte.
            return ByteArray(32 - c.size) + c
        }

        if (next() != 0x30) return null
        val seqLen = next() ?: return null
        // Short-form length only; demand exact shape.
        if (seqLen and 0x80 != 0 || seqLen != der.size - 2) return null
        val r = integer() ?: return null
        val s = integer() ?: return null
        // Trailing bytes after s are rejected.
        if (pos != der.size) return null
        // Always 64 bytes: 32 for r and 32 for s.
        return r + s
    }
}
