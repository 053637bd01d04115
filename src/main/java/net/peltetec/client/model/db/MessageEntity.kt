/*
 * Room row for one message, linked to its contact through contactId. Body and remote id are stored
 * as byte arrays, and every field from expiresAt on has a default, so callers may leave them out.
 */
package net.peltetec.client.model.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a contact row deletes its messages by cascade, and the two indices serve lookups by
 * contactId and remoteIdTag.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [ForeignKey(entity = ContactEntity::class, parentColumns = ["id"],
        childColumns = ["contactId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("contactId"), Index("remoteIdTag")],
)
/**
 * The generated equals compares sealedBody and sealedRemoteId by array reference.
 */
data class MessageEntity(
    @PrimaryKey val id: String,
    val contactId: String,
    val sealedBody: ByteArray,
    val kind: Int,
    val isFromMe: Boolean,
    val timestampMs: Long,
    val status: Int,
    val remoteIdTag: String?,
    val sealedRemoteId: ByteArray?,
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
    // Redacted on purpose: no field content leaks through toString.
    override fun toString(): String = "MessageEntity(redacted)"
}
