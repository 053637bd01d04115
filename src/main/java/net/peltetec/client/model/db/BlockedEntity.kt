/*
 * One row per blocked identity key; blockedAt orders newest-first reads.
 */
package net.peltetec.client.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "blocked")
data class BlockedEntity(
    @PrimaryKey val identityKey: String,
    val blockedAt: Long,
){
    /**
     * Prints neither field.
     */
    override fun toString(): String = "BlockedEntity(redacted)"
}
