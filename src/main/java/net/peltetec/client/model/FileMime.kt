package net.peltetec.client.model

/** Working out a file's MIME type from its name alone. */
object FileMime {

    /** The MIME type for [name]'s extension, or "" when unknown or not acceptable. */
    fun forName(name: String, lookup: (String) -> String? = systemLookup): String {
        val extension = extensionOf(name)
        if (extension.isEmpty()) return ""

        // A lookup that throws is treated the same as one that finds nothing.
        val found = try {
            lookup(extension)
        } catch (error: RuntimeException) {
            null
        } ?: return ""
        // Even a type from the system lookup still goes through advisory.
        return advisory(found)
    }

    /**
     * Returns [mime] if it is at most 255 characters of printable ASCII, otherwise "".
     */
    fun advisory(mime: String): String {
        // Once the loop passes, every char is ASCII, so 255 chars is also 255 bytes.
        if (mime.length > 255) return ""
        for (c in mime) {
            // This rejects control characters, DEL and anything non-ASCII; the space (0x20) is
            // allowed.
            if (c < '\u0020' || c >= '\u007f') return ""
        }
        return mime
    }

    /** Whether [name] is an image, judged by its MIME type. */
    fun isImageName(name: String, lookup: (String) -> String? = systemLookup): Boolean =
        forName(name, lookup).startsWith("image/")
}
