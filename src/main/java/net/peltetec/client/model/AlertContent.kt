package net.peltetec.client.model

/**
 * Notification text.
 * [lines] holds the recent message bodies; [count] is the unread total.
 */
data class AlertContent(
    val title: String,
    val body: String,
    val lines: List<String> = emptyList(),
    val count: Int = 1,
) {
    /**
     * Title, body and lines can carry contact names and message text.
     */
    override fun toString() = "AlertContent(redacted)"
}
