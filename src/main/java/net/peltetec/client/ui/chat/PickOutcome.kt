package net.peltetec.client.ui.chat

/**
 * What one picked file resolves to: either the [Picked] file, whose bytes
 * the caller should wipe after use, or a [Problem] message.
 */
sealed interface PickOutcome {
    class Picked(val file: PickedFile) : PickOutcome {
        override fun toString() = "Picked(redacted)"
    }

    /**
     * Keeps the generated toString, so the message shows in logs.
     */
    data class Problem(val message: String) : PickOutcome
}
