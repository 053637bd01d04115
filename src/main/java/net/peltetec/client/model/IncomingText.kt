package net.peltetec.client.model

import java.text.BreakIterator

/** Bounds a sender's text by its UTF-8 size. */
object IncomingText {
    /** 64 KiB. */
    const val MAX_BYTES = 64 * 1024

    const val MARKER = "\u2026 [message too long]"

    /** Returns [text] unchanged at or under [maxBytes] UTF-8 bytes; otherwise a prefix cut
     *  at character boundaries, followed by [MARKER]. */
    fun cap(text: String, maxBytes: Int = MAX_BYTES): String {
        if (utf8Length(text) <= maxBytes) return text
        // Room is kept for the 22-byte marker so the result stays within maxBytes. With the
        // default that leaves 65514 bytes. A budget under 22 yields only the marker.
        val budget = maxBytes - utf8Length(MARKER)
        val head = StringBuilder()
        var used = 0
        // Cuts fall on grapheme boundaries, so emoji sequences and combining marks stay whole.
        val it = BreakIterator.getCharacterInstance().apply { setText(text) }
        var start = it.first()
        var end = it.next()
        while (end != BreakIterator.DONE) {
            val unit = utf8Length(text, start, end)
            // Stops at the first cluster that doesn't fit, even if a later one would.
            if (used + unit > budget) break
            head.append(text, start, end)
            used += unit
            start = end
            end = it.next()
        }
        head.append(MARKER)
        return head.toString()
    }

    /** UTF-8 byte length of [s] from [from] to [to], counted from its UTF-16 units;
     *  a surrogate pair counts as 4 bytes, a lone surrogate as 3. */
    internal fun utf8Length(s: String, from: Int = 0, to: Int = s.length): Int {
        var n = 0
        var i = from
        while (i < to) {
            val c = s[i]
            n += when {
                c.code < 0x80 -> 1
                c.code < 0x800 -> 2
                // A valid pair counts once as 4 bytes and skips its low half.
                Character.isHighSurrogate(c) && i + 1 < to && Character.isLowSurrogate(s[i + 1]) -> { i++; 4 }
                else -> 3
            }
            i++
        }
        return n
    }
}
