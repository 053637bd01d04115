package net.peltetec.client.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * Most recent conversation first; a contact with no message yet sorts by when it was added.
     */
    @Query("SELECT * FROM contacts ORDER BY COALESCE(lastMessageAt, addedAt) DESC")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts")
    suspend fun all(): List<ContactEntity>

    /**
     * Null when no contact has this id.
     */
    @Query("SELECT * FROM contacts WHERE id = :id")
    suspend fun byId(id: String): ContactEntity?

    @Query("SELECT * FROM contacts WHERE id = :id")
    fun observe(id: String): Flow<ContactEntity?>

    /**
     * Null when no contact holds this identity key; if several do, Room returns only the first
     * row.
     */
    @Query("SELECT * FROM contacts WHERE identityKey = :identity")
    suspend fun byIdentity(identity: String): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(contact: ContactEntity)

    /**
     * Matches by primary key and writes every column, so pass a fully loaded entity; a missing row
     * is silently skipped.
     */
    @Update
    suspend fun update(contact: ContactEntity)

    /**
     * Removes only the contact row; blocked entries are keyed by identity and stay.
     */
    @Query("DELETE FROM contacts WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Leaves the blocked table as it is; BlockedDao.deleteAll clears that.
     */
    @Query("DELETE FROM contacts")
    suspend fun deleteAll()

    /**
     * Conditional learn: write [kem] into the KEM slot only while the contact's slot is still unset (NULL).
     * Returns 1 on a first-time learn, else 0.
     */
    @Query("UPDATE contacts SET kemKey = :kem WHERE id = :id AND kemKey IS NULL AND agreementKey != ''")
    suspend fun learnKem(id: String, kem: String): Int

    /**
     * An unknown id changes no row, and nothing reports it.
     */
    @Query("UPDATE contacts SET isMuted = :muted WHERE id = :id")
    suspend fun setMuted(id: String, muted: Boolean)

    /** Stamp the safety-number comparison while the row still holds the compared keys and the mismatch state seen. */
    @Query("UPDATE contacts SET safetyNumberComparedAt = :at, keyMismatchAt = NULL WHERE id = :id AND identityKey = :identity AND agreementKey = :agreement AND keyMismatchAt IS :seenMismatch")
    suspend fun markCompared(id: String, at: Long, identity: String, agreement: String, seenMismatch: Long?): Int

    /** Stamp the first mismatch seen for this identity and clear the comparison. */
    @Query("UPDATE contacts SET keyMismatchAt = :at, safetyNumberComparedAt = NULL WHERE id = :id AND identityKey = :identity AND keyMismatchAt IS NULL")
    suspend fun markMismatch(id: String, identity: String, at: Long): Int

    /** Mark the contact's handshake as established. */
    @Query("UPDATE contacts SET everEstablished = 1 WHERE id = :id")
    suspend fun markEstablished(id: String)

    /** Stamp the time of the contact's last message. */
    @Query("UPDATE contacts SET lastMessageAt = :at WHERE id = :id")
    suspend fun touch(id: String, at: Long)
}
