/*
 * Room access to the blocked table keyed by identity key, with live and one-shot newest-first
 * reads; insert ignores an already blocked key, keeping its original time.
 */
package net.peltetec.client.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BlockedDao {
    /**
     * Emits a fresh list whenever the blocked table changes.
     */
    @Query("SELECT * FROM blocked ORDER BY blockedAt DESC")
    fun observeAll(): Flow<List<BlockedEntity>>

    @Query("SELECT * FROM blocked ORDER BY blockedAt DESC")
    suspend fun all(): List<BlockedEntity>

    /**
     * Returns null when the identity is not blocked.
     */
    @Query("SELECT * FROM blocked WHERE identityKey = :identity")
    suspend fun byIdentity(identity: String): BlockedEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(b: BlockedEntity)

    @Query("DELETE FROM blocked WHERE identityKey = :identity")
    suspend fun delete(identity: String)

    @Query("DELETE FROM blocked")
    suspend fun deleteAll()
}
