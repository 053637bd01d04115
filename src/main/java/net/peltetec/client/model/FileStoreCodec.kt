package net.peltetec.client.model

/**
 * Versioned, length-prefixed encoding of an [OutgoingFile] for storage.
 *
 * Layout: magic, 2-byte name length, name, 1-byte mime length, mime,
 * 4-byte expiry seconds, then the file data.
 */
object FileStoreCodec {
    /**
     * Four ASCII bytes, so FIXED is 4 + 2 (name length) + 1 (mime length) + 4 (expiry) = 11.
     */
    private val MAGIC = "RCF1".toByteArray(Charsets.US_ASCII)

    /** Bytes of everything but name, mime and data: magic plus the length and expiry fields. */
    private const val FIXED = 11

    fun encode(f: OutgoingFile): ByteArray {
        val name = f.name.toByteArray(Charsets.UTF_8).let {
            // Names over 65535 bytes are cut by byte, not by character, so the length fits the
            // 2-byte field.
            if (it.size > 0xFFFF) it.copyOf(0xFFFF) else it
        }
        val mime = f.mime.toByteArray(Charsets.UTF_8).let {
            // Mime is cut to 255 bytes so its length fits in one byte.
            if (it.size > 0xFF) it.copyOf(0xFF) else it
        }
        val out = ByteArray(FIXED + name.size + mime.size + f.data.size)
        var p = 0
        MAGIC.copyInto(out, p); p += MAGIC.size
        out[p++] = (name.size ushr 8).toByte(); out[p++] = name.size.toByte()
        name.copyInto(out, p); p += name.size
        out[p++] = mime.size.toByte()
        mime.copyInto(out, p); p += mime.size
        val expire = f.expireSecs
        out[p++] = (expire ushr 24).toByte(); out[p++] = (expire ushr 16).toByte()
        out[p++] = (expire ushr 8).toByte(); out[p++] = expire.toByte()
        f.data.copyInto(out, p)
        return out
    }

    /** Null for anything that is not a valid blob. */
    fun decode(b: ByteArray): OutgoingFile? {
        // The shortest valid blob is 11 bytes: an empty name, mime and data.
        if (b.size < FIXED) return null
        if (!b.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) return null
        var p = MAGIC.size
        val nameLen = ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)
        p += 2
        // Needs the name bytes plus the mime length byte that follows them.
        if (b.size - p < nameLen + 1) return null
        val name = String(b, p, nameLen, Charsets.UTF_8); p += nameLen
        val mimeLen = b[p].toInt() and 0xFF
        p += 1
        // Needs the mime bytes plus the 4 expiry bytes. The data after them may be empty.
        if (b.size - p < mimeLen + 4) return null
        val mime = String(b, p, mimeLen, Charsets.UTF_8); p += mimeLen
        val expire = ((b[p].toLong() and 0xFF) shl 24) or ((b[p + 1].toLong() and 0xFF) shl 16) or
            ((b[p + 2].toLong() and 0xFF) shl 8) or (b[p + 3].toLong() and 0xFF)
        p += 4
        // Expiry is read unsigned, so values past Int.MAX_VALUE, including a negative encoded
        // expiry, come back as Int.MAX_VALUE.
        return OutgoingFile(name, mime, expire.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            b.copyOfRange(p, b.size))
    }
}
