package net.peltetec.client.model

/**
 * Formats a safety number for display, for screen readers and for the QR code.
 */
object SafetyNumberFormat {

    /**
     * Splits [digits] into groups of five, four groups per line, groups separated by a space.
     */
    fun lines(digits: String): List<String> {
        // 60 digits give three lines of four five-digit groups. A length not a multiple of five
        // leaves a short last group, and empty input gives an empty list.
        return digits.chunked(5).chunked(4).map { group -> group.joinToString(" ") }
    }

    /**
     * The number read one digit at a time: digits within a group are separated by a
     * space and groups by a comma, so a screen reader doesn't read a group as one number.
     */
    fun spoken(digits: String): String =
        lines(digits).joinToString(" ").split(" ").filter { it.isNotEmpty() }.joinToString(", ") {
            // Each group becomes spaced digits, e.g. "12345 67890" reads "1 2 3 4 5, 6 7 8 9 0".
            it.toList().joinToString(" ")
        }

    /** What goes behind the QR code. */
    fun qrText(digits: String): String =
        "sn:1:$digits"
}
