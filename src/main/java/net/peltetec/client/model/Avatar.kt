package net.peltetec.client.model

import java.text.BreakIterator

/** Avatar tint and initial, derived only from the name. */
object Avatar {
    const val PALETTE_SIZE = 2

    /** Stable across runs and devices (pure function of the name). */
    fun tintIndex(name: String): Int {
        if (name.isEmpty()) return 0
        var h = 0
        // The 24-bit mask keeps h non-negative and h * 31 inside Int. Example: "A" is 65, so 65 %
        // 2 gives 1.
        name.codePoints().forEach { h = (h * 31 + it) and 0xFFFFFF }
        return h % PALETTE_SIZE
    }

    fun initial(name: String): String {
        if (name.isEmpty()) return ""
        val breaks = BreakIterator.getCharacterInstance()
        breaks.setText(name)
        // Takes the first grapheme, so a combined emoji stays whole.
        val end = breaks.next().let { if (it == BreakIterator.DONE) name.length else it }
        return name.substring(0, end).uppercase()
    }
}
