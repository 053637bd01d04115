package net.peltetec.client.model

import java.text.BreakIterator

/** Sanitization for an intro message. */
object IntroText {
    /** The byte budget an intro may not exceed after sanitization. */
    const val MAX_BYTES = 1024

    /**
     * The sanitized intro, or null when nothing survives it.
     *
     * Strips untrusted characters, collapses runs of blank lines, trims, and cuts
     * the result at character boundaries to at most [MAX_BYTES] UTF-8 bytes.
     */
    fun sanitize(raw: String): String? {
        val stripped = UntrustedText.stripped(raw)
        var t = stripped
        // Repeated until no three newlines in a row remain.
        while (t.contains("\n\n\n")) t = t.replace("\n\n\n", "\n\n")
        // Trimming happens before the cut, so a cut result may still end in whitespace.
        t = t.trim()
        if (t.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            val out = StringBuilder()
            var bytes = 0
            // Cuts fall on grapheme boundaries, and unlike IncomingText no marker is added.
            val it = BreakIterator.getCharacterInstance().apply { setText(t) }
            var start = it.first()
            var end = it.next()
            while (end != BreakIterator.DONE) {
                val unit = t.substring(start, end).toByteArray(Charsets.UTF_8).size
                // The result never exceeds MAX_BYTES.
                if (bytes + unit > MAX_BYTES) break
                bytes += unit
                out.append(t, start, end)
                start = end
                end = it.next()
            }
            t = out.toString()
        }
        // Null when stripping and trimming leave nothing.
        return t.ifEmpty { null }
    }

    /** The first non-empty line of [text], or an empty string if there is none. */
    fun firstLine(text: String): String =
        text.split('\n').firstOrNull { it.isNotEmpty() }.orEmpty()
}
