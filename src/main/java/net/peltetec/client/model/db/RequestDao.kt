/*
 * Room queries on the requests table, keyed by identityKey. Two flows stream every row newest
 * first by receivedAt, and one of them tags each row with SQLite's rowid, which rowIdOf and
 * identityOfRow translate to and from an identity.
 */
package net.peltetec.client.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RequestDao {
    @Query("SELECT * FROM requests ORDER BY receivedAt DESC")
    fun observeAll(): Flow<List<RequestEntity>>

    /**
     * rowid is SQLite's hidden row number, separate from the text key; the REPLACE upsert deletes
     * and reinserts a clashing row, so an identity's rowid can change after an upsert.
     */
    @Query("SELECT rowid AS rowId, * FROM requests ORDER BY receivedAt DESC")
    fun observeAllWithRowId(): Flow<List<RequestWithRowId>>
    @Query("SELECT * FROM requests")
    suspend fun all(): List<RequestEntity>

    @Query("SELECT * FROM requests WHERE identityKey = :identity LIMIT 1")
    suspend fun byIdentity(identity: String): RequestEntity?

    @Query("SELECT COUNT(*) FROM requests")
    suspend fun count(): Int

    @Query("SELECT rowid FROM requests WHERE identityKey = :identity LIMIT 1")
    suspend fun rowIdOf(identity: String): Long?

    @Query("SELECT identityKey FROM requests WHERE rowid = :rowId LIMIT 1")
    suspend fun identityOfRow(rowId: Long): String?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(r: RequestEntity)

    /**
     * Deleting an absent identity changes nothing and raises no error.
     */
    @Query("DELETE FROM requests WHERE identityKey = :identity")
    suspend fun delete(identity: String)

    @Query("DELETE FROM requests")
    suspend fun deleteAll()

    // Drops the n requests received earliest.
    @Query("DELETE FROM requests WHERE identityKey IN (SELECT identityKey FROM requests ORDER BY receivedAt ASC LIMIT :n)")
    suspend fun deleteOldest(n: Int)
}
