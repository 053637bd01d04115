package net.peltetec.client.model

import java.text.BreakIterator

/**
 * Cleans text received from other people before it is displayed.
 */
object UntrustedText {

    /** The most code points a single user-perceived character may carry in a message body. */
    const val MAX_SCALARS_PER_CHARACTER = 32

    /** How many trimming passes [messageBody] makes before replacing oversized characters. */
    private const val MAX_CAP_PASSES = 8

    /**
     * Removes format characters (including bidi controls) and control characters,
     * except for newlines. Everything else passes through unchanged.
     */
    fun stripped(text: String): String {
        val out = StringBuilder(text.length)
        text.codePoints().forEach { cp ->
            when (Character.getType(cp)) {
                // FORMAT includes zero-width joiners as well as bidi controls, so emoji joined by
                // them come apart here. messageBody keeps them.
                Character.FORMAT.toInt() -> {
                    // dropped
                }
                // Tab and carriage return are controls too, so only '\n' survives, and "\r\n"
                // becomes "\n".
                Character.CONTROL.toInt() -> if (cp == '\n'.code) out.appendCodePoint(cp)
                else -> out.appendCodePoint(cp)
            }
        }
        return out.toString()
    }

    /** U+202A..U+202E (embeds, overrides), U+2066..U+2069 (isolates), LRM/RLM and ALM. */
    fun isBidiControl(cp: Int): Boolean =
        cp in 0x202A..0x202E || cp in 0x2066..0x2069 ||
            cp == 0x200E || cp == 0x200F || cp == 0x061C

    /**
     * A message body for the thread: [IncomingText.cap], then bidi controls and control
     * characters other than newline and tab are removed, then each character is limited
     * to [MAX_SCALARS_PER_CHARACTER] code points.
     */
    fun messageBody(text: String): String {
        // Capping runs before stripping, so the stripping step works only on the capped text.
        val capped = IncomingText.cap(text)
        val stripped = StringBuilder(capped.length)
        capped.codePoints().forEach { cp ->
            if (!isBidiControl(cp) && (Character.getType(cp) != Character.CONTROL.toInt() || cp == '\n'.code || cp == '\t'.code)) {
                stripped.appendCodePoint(cp)
            }
        }
        var out = stripped.toString()
        // Trimming a character can change where the character breaks fall, so the text is
        // split and checked again after each pass, up to MAX_CAP_PASSES times.
        repeat(MAX_CAP_PASSES) {
            val characters = characters(out)
            // Empty text has no characters and is returned straight away.
            if (characters.isEmpty()) return out
            if (characters.all { scalars(it) <= MAX_SCALARS_PER_CHARACTER }) return out
            // Each character keeps its first 32 code points, e.g. a letter with 40 combining marks
            // keeps the letter and 31 marks.
            out = characters.joinToString("") { prefixScalars(it, MAX_SCALARS_PER_CHARACTER) }
        }
        // Whatever is still too long after the last pass is replaced.
        return characters(out).joinToString("") {
            // U+FFFD replaces the whole character, so one visible character still stands in its
            // place.
            if (scalars(it) > MAX_SCALARS_PER_CHARACTER) "\uFFFD" else it
        }
    }

    /** Splits [s] into user-perceived characters. */
    private fun characters(s: String): List<String> {
        val result = mutableListOf<String>()
        // Boundaries come from the default locale's character instance.
        val it = BreakIterator.getCharacterInstance()
        it.setText(s)
        var start = it.first()
        var end = it.next()
        // For an empty string next() is DONE at once, so the list stays empty.
        while (end != BreakIterator.DONE) {
            result.add(s.substring(start, end))
            start = end
            end = it.next()
        }
        return result
    }

    /**
     * Counts code points, so a surrogate pair counts as one.
     */
    private fun scalars(s: String): Int = s.codePointCount(0, s.length)

    private fun prefixScalars(s: String, n: Int): String {
        if (scalars(s) <= n) return s
        // offsetByCodePoints never cuts inside a surrogate pair.
        return s.substring(0, s.offsetByCodePoints(0, n))
    }
}
