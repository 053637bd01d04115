package net.peltetec.client.model.db

import kotlinx.coroutines.flow.Flow

/** The message DAO. */
interface MessageDao {
    /**
     * One tag can match several rows, hence a list.
     */
    suspend fun byRemoteTag(tag: String): List<MessageEntity>

    suspend fun recoveryRows(contactId: String): List<RecoveryRow>

    fun observeFor(contactId: String): Flow<List<MessageEntity>>

    suspend fun listFor(contactId: String): List<MessageEntity>

    fun observeLatest(): Flow<List<MessageEntity>>

    fun observeLatestByTime(): Flow<List<MessageEntity>>

    fun observeCalls(): Flow<List<MessageEntity>>

    /** Per-contact unread count. */
    fun observeUnread(): Flow<List<UnreadCount>>

    /** Incoming items not yet seen. */
    suspend fun unreadIncoming(contactId: String): List<MessageEntity>

    /** Outgoing rows queued for a contact. */
    suspend fun queuedFor(contactId: String): List<MessageEntity>

    suspend fun failQueued(contactId: String): Int

    suspend fun setQueued(id: String, queued: Boolean)

    suspend fun hasOutgoingWithRemoteId(contactId: String): Boolean

    /** True once the peer has delivered anything. */
    suspend fun hasIncoming(contactId: String): Boolean

    suspend fun countIncoming(contactId: String, tag: String): Int

    suspend fun dropIntro(id: String)

    suspend fun markIntroDropped(id: String)

    suspend fun idsFor(contactId: String): List<String>

    suspend fun callIds(): List<String>

    /**
     * Times only, one per key event for the contact.
     */
    suspend fun keyEventTimes(contactId: String): List<Long>

    suspend fun setStatus(
        id: String,
        status: Int,
    )

    suspend fun setRemote(
        id: String,
        tag: String,
        sealed: ByteArray,
        expireSecs: Int,
        intro: Boolean,
        acceptedAt: Long?,
    )

    suspend fun setAccepted(id: String, at: Long)

    suspend fun setExpiry(id: String, secs: Int, expiresAt: Long?)

    suspend fun startCountdown(contactId: String, now: Long)

    suspend fun startCountdownFor(contactId: String, id: String, now: Long)

    suspend fun startOwnCountdown(id: String, now: Long)

    /**
     * Rows whose expiry time has passed as of [now].
     */
    suspend fun expired(now: Long): List<ExpiredRow>

    /**
     * Null when no row has an expiry time.
     */
    suspend fun nextExpiry(): Long?

    suspend fun sending(): List<MessageEntity>

    suspend fun markAttempt(id: String, at: Long)

    suspend fun markResent(id: String)

    suspend fun markSeen(id: String)

    suspend fun requeue(id: String)

    suspend fun requeueAfresh(id: String)

    suspend fun retryLater(id: String, failures: Int)

    suspend fun failAfter(id: String, failures: Int)

    suspend fun insert(m: MessageEntity)

    suspend fun update(m: MessageEntity)

    suspend fun byId(id: String): MessageEntity?

    suspend fun deleteById(id: String)

    suspend fun deleteIds(ids: List<String>)

    suspend fun deleteFor(contactId: String)

    suspend fun deleteAll()

    suspend fun deleteOrphans(): Int
}
