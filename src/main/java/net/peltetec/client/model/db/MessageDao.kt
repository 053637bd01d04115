/*
 * Declares the Room queries over the messages table. Reads ordered by timestampMs and then rowid
 * keep a fixed order among rows with equal times, and the Flow queries emit again when the table
 * changes. Outgoing rows move through the queued, status, firstAttemptAt, acceptedAt and
 * sendFailures columns, which the requeue, retry and fail methods update. Expiring rows get
 * expiresAt from expireSecs and are later found by expired and nextExpiry.
 */
package net.peltetec.client.model.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** The message DAO. */
@Dao
interface MessageDao {
    /**
     * Returns a list because more than one row can carry the same tag; countIncoming counts the
     * same match limited to one contact's incoming rows.
     */
    @Query("SELECT * FROM messages WHERE remoteIdTag = :tag")
    suspend fun byRemoteTag(tag: String): List<MessageEntity>

    @Query("SELECT id, recovery FROM messages WHERE contactId = :contactId AND recovery IS NOT NULL ORDER BY timestampMs, rowid")
    suspend fun recoveryRows(contactId: String): List<RecoveryRow>

    @Query("SELECT * FROM messages WHERE contactId = :contactId ORDER BY timestampMs, rowid")
    fun observeFor(contactId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE contactId = :contactId ORDER BY timestampMs, rowid")
    suspend fun listFor(contactId: String): List<MessageEntity>

    /**
     * For each contact, the correlated subquery picks the rowid of its newest row, and the higher
     * rowid breaks timestamp ties, so each contact with messages yields one row. The outer result
     * has no set order, unlike observeLatestByTime.
     */
    @Query("SELECT * FROM messages AS m WHERE m.rowid = (SELECT rowid FROM messages WHERE contactId = m.contactId ORDER BY timestampMs DESC, rowid DESC LIMIT 1)")
    fun observeLatest(): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages AS m WHERE m.rowid = (SELECT rowid FROM messages WHERE contactId = m.contactId ORDER BY timestampMs DESC, rowid DESC LIMIT 1) ORDER BY m.timestampMs DESC")
    fun observeLatestByTime(): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE kind = 9 ORDER BY timestampMs DESC")
    fun observeCalls(): Flow<List<MessageEntity>>

    /** Per-contact unread count. */
    @Query("SELECT contactId, COUNT(*) AS n FROM messages WHERE isFromMe = 0 AND seen = 0 GROUP BY contactId")
    fun observeUnread(): Flow<List<UnreadCount>>

    /** Incoming items not yet seen. */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND isFromMe = 0 AND seen = 0 ORDER BY timestampMs")
    suspend fun unreadIncoming(contactId: String): List<MessageEntity>

    /** Outgoing rows queued for a contact. */
    @Query("SELECT * FROM messages WHERE contactId = :contactId AND isFromMe = 1 AND queued = 1 ORDER BY timestampMs, rowid")
    suspend fun queuedFor(contactId: String): List<MessageEntity>

    /**
     * Returns how many rows changed, so 0 means nothing was queued. The changed rows stop being
     * queued, so queuedFor no longer returns them.
     */
    @Query("UPDATE messages SET queued = 0, status = 4 WHERE contactId = :contactId AND isFromMe = 1 AND queued = 1")
    suspend fun failQueued(contactId: String): Int

    @Query("UPDATE messages SET queued = :queued WHERE id = :id")
    suspend fun setQueued(id: String, queued: Boolean)

    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE contactId = :contactId AND isFromMe = 1 AND remoteIdTag IS NOT NULL)")
    suspend fun hasOutgoingWithRemoteId(contactId: String): Boolean

    /** True once the peer has delivered anything. */
    @Query("SELECT EXISTS(SELECT 1 FROM messages WHERE contactId = :contactId AND isFromMe = 0 AND kind NOT IN (1, 5, 6, 7, 9))")
    suspend fun hasIncoming(contactId: String): Boolean

    @Query("SELECT COUNT(*) FROM messages WHERE contactId = :contactId AND isFromMe = 0 AND remoteIdTag = :tag")
    suspend fun countIncoming(contactId: String, tag: String): Int

    /**
     * Clears both flags, whereas markIntroDropped sets introDropped to 1; both leave isIntro at 0.
     */
    @Query("UPDATE messages SET isIntro = 0, introDropped = 0 WHERE id = :id")
    suspend fun dropIntro(id: String)

    @Query("UPDATE messages SET introDropped = 1, isIntro = 0 WHERE id = :id")
    suspend fun markIntroDropped(id: String)

    @Query("SELECT id FROM messages WHERE contactId = :contactId")
    suspend fun idsFor(contactId: String): List<String>

    @Query("SELECT id FROM messages WHERE kind = 9")
    suspend fun callIds(): List<String>

    @Query("SELECT timestampMs FROM messages WHERE contactId = :contactId AND kind = 7")
    suspend fun keyEventTimes(contactId: String): List<Long>

    @Query("UPDATE messages SET status = :status WHERE id = :id")
    suspend fun setStatus(
        id: String,
        status: Int,
    )

    /**
     * COALESCE keeps the stored acceptedAt when null is passed, so a call without a time never
     * erases one already recorded. The other four columns are always overwritten.
     */
    @Query("UPDATE messages SET remoteIdTag = :tag, sealedRemoteId = :sealed, expireSecs = :expireSecs, isIntro = :intro, acceptedAt = COALESCE(:acceptedAt, acceptedAt) WHERE id = :id")
    suspend fun setRemote(
        id: String,
        tag: String,
        sealed: ByteArray,
        expireSecs: Int,
        intro: Boolean,
        acceptedAt: Long?,
    )

    @Query("UPDATE messages SET acceptedAt = :at WHERE id = :id")
    suspend fun setAccepted(id: String, at: Long)

    @Query("UPDATE messages SET expireSecs = :secs, expiresAt = :expiresAt WHERE id = :id")
    suspend fun setExpiry(id: String, secs: Int, expiresAt: Long?)

    /**
     * Sets each incoming row with positive expireSecs to expire at now plus that many seconds, but
     * only if that is earlier than its current deadline. For example, now 1000 and expireSecs 30
     * give 31000, while a row already due at 20000 keeps 20000.
     */
    @Query("UPDATE messages SET expiresAt = :now + expireSecs * 1000 WHERE contactId = :contactId AND isFromMe = 0 AND expireSecs > 0 AND (expiresAt IS NULL OR expiresAt > :now + expireSecs * 1000)")
    suspend fun startCountdown(contactId: String, now: Long)

    /**
     * Uses the same rule as startCountdown but limits it to one row, which must also belong to the
     * given contact.
     */
    @Query("UPDATE messages SET expiresAt = :now + expireSecs * 1000 WHERE contactId = :contactId AND id = :id AND isFromMe = 0 AND expireSecs > 0 AND (expiresAt IS NULL OR expiresAt > :now + expireSecs * 1000)")
    suspend fun startCountdownFor(contactId: String, id: String, now: Long)

    /**
     * Unlike the incoming countdowns, this only fills a null deadline and does not check isFromMe,
     * so an existing deadline is never changed.
     */
    @Query("UPDATE messages SET expiresAt = :now + expireSecs * 1000 WHERE id = :id AND expireSecs > 0 AND expiresAt IS NULL")
    suspend fun startOwnCountdown(id: String, now: Long)

    @Query("SELECT id, contactId, isFromMe, kind, sealedRemoteId FROM messages WHERE expiresAt IS NOT NULL AND expiresAt <= :now")
    suspend fun expired(now: Long): List<ExpiredRow>

    /**
     * Returns null when no row has a deadline; deadlines already past still count toward the
     * minimum.
     */
    @Query("SELECT MIN(expiresAt) FROM messages WHERE expiresAt IS NOT NULL")
    suspend fun nextExpiry(): Long?

    @Query("SELECT * FROM messages WHERE isFromMe = 1 AND status = 0")
    suspend fun sending(): List<MessageEntity>

    /**
     * COALESCE keeps the first recorded attempt time, so repeat calls leave it unchanged.
     */
    @Query("UPDATE messages SET firstAttemptAt = COALESCE(firstAttemptAt, :at) WHERE id = :id")
    suspend fun markAttempt(id: String, at: Long)

    @Query("UPDATE messages SET resent = 1 WHERE id = :id")
    suspend fun markResent(id: String)

    @Query("UPDATE messages SET seen = 1 WHERE id = :id")
    suspend fun markSeen(id: String)

    @Query("UPDATE messages SET queued = 1, status = 0 WHERE id = :id")
    suspend fun requeue(id: String)

    @Query("UPDATE messages SET queued = 1, status = 0, firstAttemptAt = NULL, acceptedAt = NULL, sendFailures = 0 WHERE id = :id")
    suspend fun requeueAfresh(id: String)

    @Query("UPDATE messages SET sendFailures = :failures WHERE id = :id")
    suspend fun retryLater(id: String, failures: Int)

    /**
     * Records the failure count and takes the row out of the queue with status 4, the same values
     * failQueued writes.
     */
    @Query("UPDATE messages SET sendFailures = :failures, queued = 0, status = 4 WHERE id = :id")
    suspend fun failAfter(id: String, failures: Int)

    /**
     * With ABORT, inserting a row whose primary key already exists throws instead of replacing the
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(m: MessageEntity)

    @Update
    suspend fun update(m: MessageEntity)

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun byId(id: String): MessageEntity?

    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM messages WHERE id IN (:ids)")
    suspend fun deleteIds(ids: List<String>)

    @Query("DELETE FROM messages WHERE contactId = :contactId")
    suspend fun deleteFor(contactId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    /**
     * Removes messages whose contactId matches no row in contacts and returns how many were
     * removed.
     */
    @Query("DELETE FROM messages WHERE contactId NOT IN (SELECT id FROM contacts)")
    suspend fun deleteOrphans(): Int
}
