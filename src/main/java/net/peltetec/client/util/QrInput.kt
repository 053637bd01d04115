/*
 * Validates scanned text, returning it trimmed or null when missing, blank, containing NUL, or too
 * large.
 */
package net.peltetec.client.util

object QrInput {
    const val MAX_BYTES = 8 * 1024
    fun accept(raw: String?): String? {
        if (raw == null || raw.length > MAX_BYTES * 2) return null
        val t = raw.trim()
        if (t.isEmpty() || t.indexOf('\u0000') >= 0) return null
        // The byte limit applies after trimming, so each 3-byte UTF-8 character counts three
        // toward 8192.
        if (t.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return null
        return t
    }
}
