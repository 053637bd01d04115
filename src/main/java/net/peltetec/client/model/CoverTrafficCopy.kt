/*
 * Title and footnote for the cover traffic setting; the footnote joins three literals into one
 * compile-time constant.
 */
package net.peltetec.client.model

object CoverTrafficCopy {
    const val title = "Extra traffic protection"
    const val footnote = "Sends small dummy messages while pelteTec is open, so it's somewhat " +
        "harder for the relay to tell when you're actually messaging. People you have open " +
        "conversations with can tell when pelteTec is open. Uses more data and battery."
}
