/*
 * One stored request row, keyed by identityKey, so RequestDao.upsert replaces any earlier row for
 * the same identity; receivedAt orders the DAO's listings and its trimming.
 */
package net.peltetec.client.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "requests")
data class RequestEntity(
    @PrimaryKey val identityKey: String,
    val agreementKey: String,
    val kemKey: String,
    val issuedHour: Long,
    val introMessageId: String?,
    val sealedIntro: ByteArray?,
    val introSentAtMs: Long,
    val keyVersion: Int,
    val receivedAt: Long,
) {
    // Redacted on purpose: no field content leaks through toString.
    override fun toString(): String = "RequestEntity(redacted)"
}
