/*
 * Models one chat message as an immutable data class whose trailing fields default to null, zero
 * or false; equality and copy() still cover every field.
 */
package net.peltetec.client.model

/** A single chat message; `toString()` is redacted. */
data class ChatMessage(
    val id: String,
    val contactId: String,
    val text: String,
    val kind: MessageKind,
    val isFromMe: Boolean,
    val timestampMs: Long,
    val status: MessageStatus,
    val remoteId: String?,
    val expireSecs: Int,
    val resent: Boolean,
    val isIntro: Boolean,
    val queued: Boolean,
    val seen: Boolean,
    val expiresAt: Long? = null,
    val acceptedAt: Long? = null,
    val firstAttemptAt: Long? = null,
    val replyToMessageId: String? = null,
    val recovery: String? = null,
    val sendFailures: Int = 0,
    val introDropped: Boolean = false,
) {
    /**
     * Hides every field value, including text and ids, whenever a message is printed or logged.
     */
    override fun toString(): String = "ChatMessage(redacted)"
}
