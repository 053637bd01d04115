/*
 * Holds the latest message and timestamp for one contact; toString hides its contents.
 */
package net.peltetec.client.service.storage

import net.peltetec.client.model.ChatMessage

class ConversationSummary(val contactId: String, val latestTimestampMs: Long, val latest: ChatMessage?) {
    override fun toString(): String = "ConversationSummary(redacted)"
}
