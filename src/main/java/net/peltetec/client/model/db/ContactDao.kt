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
     * Oldest contact first: each insert gets a rowid above every existing one.
     */
    @Query("SELECT * FROM contacts ORDER BY rowid")
    fun observeAll(): Flow<List<ContactEntity>>

    @Query("SELECT * FROM contacts ORDER BY rowid")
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

    @Insert(onConflict = OnConflictStrategy.FAIL)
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
     * Conditional learn: write [kem] into the KEM slot only while the contact's slot is still unset ('').
     * Returns 1 on a first-time learn, else 0.
     */
    @Query("UPDATE contacts SET lastKnownKemKey = :kem WHERE id = :id AND lastKnownKemKey = '' AND identityKey = (SELECT identityKey FROM contacts WHERE id = :id)")
    suspend fun learnKem(id: String, kem: String): Int

    /**
     * An unknown id changes no row, and nothing reports it.
     */
    @Query("UPDATE contacts SET muted = :muted WHERE id = :id")
    suspend fun setMuted(id: String, muted: Boolean)

    /** Stamp the out-of-band fingerprint comparison: flags, timestamp, the compared key, agreement. */
    @Query("UPDATE contacts SET fingerprintVerified = 1, identityChangedSinceVerify = 0, lastSeenMismatchKey = :seenMismatch, verifiedAt = :at, verifiedIdentity = :identity, verifiedAgreement = :agreement WHERE id = :id")
    suspend fun markCompared(id: String, at: Long, identity: String, agreement: String, seenMismatch: Long?): Int

    /** Clear the trusted flags and stamp the mismatch activity time. */
    @Query("UPDATE contacts SET fingerprintVerified = 0, identityChangedSinceVerify = 1, identityChangedAt = :at, lastSeenMismatchKey = :identity WHERE id = :id")
    suspend fun markMismatch(id: String, identity: String, at: Long): Int

    /** Mark the contact's handshake as established. */
    @Query("UPDATE contacts SET handshakeState = 'ESTABLISHED' WHERE id = :id AND handshakeState != 'ESTABLISHED'")
    suspend fun markEstablished(id: String)

    /** Stamp the time of the contact's last remote send. */
    @Query("UPDATE contacts SET lastRemoteSendAt = :at WHERE id = :id")
    suspend fun touch(id: String, at: Long)
}
