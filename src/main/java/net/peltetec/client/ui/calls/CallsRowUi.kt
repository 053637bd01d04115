package net.peltetec.client.ui.calls

/** A call history row — display fields only. */
data class CallsRowUi(
    val messageId: String,
    val contactId: String,
    val name: String,
    val subtitle: String,
    val missed: Boolean,
    val time: String,
) {
    /**
     * Logging a row never prints names, ids, subtitles or times.
     */
    override fun toString(): String = "CallsRowUi(redacted)"
}
