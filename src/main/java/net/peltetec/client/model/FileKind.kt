/*
 * Turns a file name into a readable kind such as "PDF document". A fixed table keyed by lowercase
 * extension is tried first. If that fails, the MIME type from FileMime sorts the file into a broad
 * family, and anything else becomes FileCopy.file. The lookup parameter is passed straight to
 * FileMime.forName, so a caller can supply its own extension-to-MIME function in place of the
 * system map.
 */
package net.peltetec.client.model

/** The human name of what an attachment is. */
object FileKind {

    /**
     * Keys are lowercase to match what extensionOf returns, and several extensions share one
     * label, such as doc and docx.
     */
    private val known: Map<String, String> = mapOf(
        "pdf" to "PDF document",
        "txt" to "Plain text document",
        "rtf" to "Rich text document",
        "csv" to "CSV document",
        "doc" to "Word document",
        "docx" to "Word document",
        "xls" to "Excel spreadsheet",
        "xlsx" to "Excel spreadsheet",
        "ppt" to "PowerPoint presentation",
        "pptx" to "PowerPoint presentation",
        "zip" to "ZIP archive",
        "png" to "PNG image",
        "jpg" to "JPEG image",
        "jpeg" to "JPEG image",
        "heic" to "HEIF image",
        "gif" to "GIF image",
        "m4a" to "MPEG-4 audio",
        "mp3" to "MP3 audio",
        "mp4" to "MPEG-4 movie",
        "mov" to "QuickTime movie",
    )

    /** A label for [name], never the raw extension dressed up as one. */
    fun label(name: String, lookup: (String) -> String? = systemLookup): String {
        val extension = extensionOf(name)
        // A name with no extension, with only a leading dot such as ".profile", or with a trailing
        // dot gets the plain file label.
        if (extension.isEmpty()) return FileCopy.file
        known[extension]?.let { return it }

        // This is reached only for extensions missing from the table; forName returns "" for
        // unknown or rejected types, and "" matches none of the prefixes below.
        val mime = FileMime.forName(name, lookup)
        return when {
            // If lookup maps "webp" to "image/webp", then "photo.webp" is labelled "Image".
            mime.startsWith("image/") -> "Image"
            mime.startsWith("audio/") -> "Audio"
            mime.startsWith("video/") -> "Video"
            mime.startsWith("text/") -> "Text document"
            else -> FileCopy.file
        }
    }
}
