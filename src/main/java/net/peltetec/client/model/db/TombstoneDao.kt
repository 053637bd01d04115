/*
 * Stores contact tombstones in Room, one row per identity key with its issue hour; hasBefore
 * reports whether purgeBefore with the same cutoff would remove anything, and byIdentity returns
 * null when no row exists.
 */
package net.peltetec.client.model.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface TombstoneDao {
    /**
     * Replaces any existing tombstone that has the same identity key.
     */
    @Upsert
    suspend fun upsert(t: TombstoneEntity)

    @Query("SELECT * FROM contact_tombstones WHERE identityKey = :identity LIMIT 1")
    suspend fun byIdentity(identity: String): TombstoneEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM contact_tombstones WHERE issuedHour < :cutoffHour LIMIT 1)")
    suspend fun hasBefore(cutoffHour: Long): Boolean

    // Removes tombstones issued before the cutoff hour.
    @Query("DELETE FROM contact_tombstones WHERE issuedHour < :cutoffHour")
    suspend fun purgeBefore(cutoffHour: Long)

    // Removes every tombstone.
    @Query("DELETE FROM contact_tombstones")
    suspend fun deleteAll()
}
