package net.peltetec.client.util

/**
 * The clipboard as a small port, so callers never touch the platform
 * clipboard directly.
 */
interface ClipboardPort {
    /** Write `text` to the primary clip, labelled `label`. */
    fun set(label: String, text: String)

    /** The current primary clip as `(label, firstItemText)`, or `null` if empty. */
    fun current(): Pair<String, String>?

    /** Clear the primary clip (best effort). */
    fun clear()
}
