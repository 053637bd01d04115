package net.peltetec.client.model

/**
 * The largest file body that fits one file message: [MAX_PLAINTEXT] less
 * [HEADER_BYTES] and the UTF-8 lengths of the file name and MIME type.
 */
object FileLimits {

    const val HEADER_BYTES = 16
    /**
     * For example, "a.pdf" (5 bytes) with "application/pdf" (15 bytes) gives 4_063_231 − 16 − 5 −
     * 15 = 4_063_195.
     */
    const val MAX_PLAINTEXT = 4_063_231

    fun maxBytes(cleanedName: String, mime: String): Int {
        // This counts UTF-8 bytes rather than characters, so "é" counts as 2.
        val name = cleanedName.toByteArray(Charsets.UTF_8).size
        return MAX_PLAINTEXT - HEADER_BYTES - name - mime.toByteArray(Charsets.UTF_8).size
    }

    /**
     * Negative counts never fit; if the name and type are long enough, the range is empty and
     * nothing fits.
     */
    fun fits(byteCount: Long, cleanedName: String, mime: String) =
        byteCount in 0..maxBytes(cleanedName, mime)

    fun fits(byteCount: Int, cleanedName: String, mime: String) =
        fits(byteCount.toLong(), cleanedName, mime)
}
