package net.peltetec.client.model

import java.text.BreakIterator

/**
 * Builds notification text. Every peer-authored string is first stripped and
 * cleaned by UntrustedText, then counted at grapheme granularity so one emoji
 * counts as one character, then truncated.
 */
object AlertContentBuilder {
    /**
     * Lines keep only the newest bodies, so older ones drop out beyond this.
     */
    const val MAX_LINES = 5

    /**
     * total can differ from items.size; it alone drives the summary, the count and whether lines
     * show.
     */
    fun chat(
        contactName: String,
        items: List<AlertItem>,
        preview: NotificationPreview,
        total: Int = items.size,
    ): AlertContent {
        val summary = if (total == 1) "New message" else NotificationCopy.summary(total)
        return when (preview) {
            // Shows neither sender nor text, only the app name and the count.
            NotificationPreview.NOTHING -> AlertContent(
                title = "pelteTec", body = summary, count = total,
            )
            NotificationPreview.NAME_ONLY -> AlertContent(
                title = cleanName(contactName), body = summary, count = total,
            )
            // Body is the newest item, or "New message" when items is empty.
            NotificationPreview.NAME_AND_MESSAGE -> {
                val bodies = items.map(::body)
                AlertContent(
                    title = cleanName(contactName),
                    body = bodies.lastOrNull() ?: "New message",
                    lines = if (total > 1) bodies.takeLast(MAX_LINES) else emptyList(),
                    count = total,
                )
            }
        }
    }

    fun request(): AlertContent = AlertContent("pelteTec", "New message request")

    /** Sender-neutral message notice. */
    fun hiddenMessage(): AlertContent = AlertContent("pelteTec", "New message")

    /** Sender-neutral request notice. */
    fun hiddenRequest(): AlertContent = AlertContent("pelteTec", "New message request")

    fun body(item: AlertItem): String = when (item) {
        // Media items get fixed labels, so no peer text reaches the notification.
        AlertItem.Photo -> "Photo"
        AlertItem.Voice -> "Voice message"
        AlertItem.File -> "File"
        is AlertItem.Text -> UntrustedText.messageBody(UntrustedText.stripped(item.text)).trim()
            .let { if (it.isEmpty()) "New message" else truncated(it) }
    }

    /** Text longer than 100 grapheme clusters is cut to 99 plus a real ellipsis. */
    fun truncated(text: String): String {
        // Example: 101 graphemes give the first 99 plus an ellipsis, 100 in all. 100 or fewer come
        // back unchanged.
        val breaks = BreakIterator.getCharacterInstance()
        breaks.setText(text)
        var count = 0
        var cut = 0
        breaks.first()
        while (true) {
            val next = breaks.next()
            if (next == BreakIterator.DONE) break
            count++
            if (count == 99) cut = next
            if (count > 100) return text.substring(0, cut) + "…"
        }
        return text // ≤ 100 graphemes
    }

    /** Contact name on a single line; falls back to the app name when blank. */
    fun cleanName(name: String): String {
        // Newlines become spaces so the title stays on one line.
        val cleaned = UntrustedText.messageBody(UntrustedText.stripped(name)).replace('\n', ' ').trim()
        return if (cleaned.isEmpty()) "pelteTec" else truncated(cleaned)
    }
}
