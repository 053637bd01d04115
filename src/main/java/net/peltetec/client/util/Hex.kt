package net.peltetec.client.util

private const val HEX_DIGITS = "0123456789abcdef"

/** Lowercase hex for a byte string. */
fun ByteArray.toHex(): String {
    val out = CharArray(size * 2)
    for (i in indices) {
        // The mask undoes sign extension: byte -1 becomes 255, written "ff".
        val v = this[i].toInt() and 0xFF
        out[2 * i] = HEX_DIGITS[v ushr 4]
        out[2 * i + 1] = HEX_DIGITS[v and 0x0F]
    }
    return String(out)
}

/**
 * Parse lowercase or uppercase hex into bytes. Returns null on odd length or
 * any non-hex digit.
 */
fun String.hexToBytes(): ByteArray? {
    // An empty string passes and yields an empty array.
    if (length % 2 != 0) return null
    val out = ByteArray(length / 2)
    for (i in out.indices) {
        val hi = hexValue(this[2 * i])
        val lo = hexValue(this[2 * i + 1])
        if (hi < 0 || lo < 0) return null
        // For example "A7" gives hi 10 and lo 7, so byte 0xA7, which is -89 as a signed Byte.
        out[i] = ((hi shl 4) or lo).toByte()
    }
    return out
}

private fun hexValue(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> -1
}
