package net.peltetec.client.service.storage

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.db.MessageDao
import net.peltetec.client.model.db.MessageEntity
import net.peltetec.client.model.db.PelteTecDatabase

/**
 * Room-backed message store. All reads return plaintext [ChatMessage]s and
 * drop rows that do not open; writes seal.
 */
class MessageStore(
    private val db: PelteTecDatabase,
    private val sealer: MessageSealer,
    private val purge: Purge,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val dao: MessageDao = db.messages()

    private fun toModel(e: MessageEntity): ChatMessage? {
        // A body that does not open returns null. Every list below passes through mapNotNull, so
        // such rows are silently left out.
        val body = sealer.open(e.contactId, e.id, e.sealedBody)?.let(MessageBody::decode) ?: return null
        // The label must stay "remote:" plus the row id, as in entity(), setRemoteId(), expired()
        // and unreadIncoming(). A remote id that does not open becomes null, but the message is
        // still returned.
        val remote = e.sealedRemoteId?.let { sealer.open(e.contactId, "remote:${e.id}", it)?.toString(Charsets.US_ASCII) }
        return ChatMessage(
            id = e.id,
            contactId = e.contactId,
            text = body,
            kind = MessageKind.from(e.kind),
            isFromMe = e.isFromMe,
            timestampMs = e.timestampMs,
            status = MessageStatus.from(e.status),
            remoteId = remote,
            expireSecs = e.expireSecs,
            resent = e.resent,
            isIntro = e.isIntro,
            queued = e.queued,
            seen = e.seen,
            expiresAt = e.expiresAt,
            acceptedAt = e.acceptedAt,
            firstAttemptAt = e.firstAttemptAt,
            replyToMessageId = e.replyToMessageId,
            recovery = e.recovery,
            sendFailures = e.sendFailures,
            introDropped = e.introDropped,
        )
    }

    /// Seals a row for write. Throws when the key is gone so every
    /// mutating caller fails closed.
    private fun entity(m: ChatMessage): MessageEntity {
        // Throwing here, before any dao call, means no row is ever written with a missing body.
        val sealedBody = sealer.seal(m.contactId, m.id, MessageBody.encode(m.text))
            ?: throw IllegalStateException("database key unavailable")
        // The remote id is lowercased before tagging and sealing, so "AB12" and "ab12" give the
        // same tag and the same duplicate match.
        val remote = m.remoteId?.lowercase()
        return MessageEntity(
            id = m.id,
            contactId = m.contactId,
            sealedBody = sealedBody,
            kind = m.kind.code,
            isFromMe = m.isFromMe,
            timestampMs = m.timestampMs,
            status = m.status.code,
            remoteIdTag = remote?.let(sealer::remoteIdTag),
            sealedRemoteId = remote?.let { sealer.seal(m.contactId, "remote:${m.id}", it.toByteArray(Charsets.US_ASCII)) },
            expireSecs = m.expireSecs,
            resent = m.resent,
            isIntro = m.isIntro,
            queued = m.queued,
            seen = m.seen,
            expiresAt = m.expiresAt,
            acceptedAt = m.acceptedAt,
            firstAttemptAt = m.firstAttemptAt,
            replyToMessageId = m.replyToMessageId,
            recovery = m.recovery,
            sendFailures = m.sendFailures,
            introDropped = m.introDropped,
        )
    }

    /**
     * flowOn(io) moves the dao query and the decrypting map onto io. The suspend readers below
     * decrypt on the caller's dispatcher instead.
     */
    fun observe(contactId: String): Flow<List<ChatMessage>> =
        dao.observeFor(contactId)
            .map { rows -> rows.mapNotNull(::toModel) }
            .flowOn(io)

    fun observeLatest(): Flow<List<ChatMessage>> =
        dao.observeLatest()
            .map { rows -> rows.mapNotNull(::toModel) }
            .flowOn(io)

    suspend fun list(contactId: String): List<ChatMessage> =
        dao.listFor(contactId).mapNotNull(::toModel)

    /** @return null when the row is gone or does not open. */
    suspend fun byId(id: String): ChatMessage? =
        dao.byId(id)?.let(::toModel)

    /**
     * A null tag, meaning the key is missing, yields an empty list rather than an error.
     */
    suspend fun byRemoteId(remoteId: String): List<ChatMessage> =
        sealer.remoteIdTag(remoteId)?.let { tag ->
            dao.byRemoteTag(tag).mapNotNull(::toModel)
        } ?: emptyList()

    /** Messages still in the sending state. */
    suspend fun sending(): List<ChatMessage> =
        dao.sending().mapNotNull(::toModel)

    suspend fun queuedFor(contactId: String): List<ChatMessage> =
        dao.queuedFor(contactId).mapNotNull(::toModel)

    /**
     * Stores an outgoing text row, queued for sending. May throw when the
     * key is gone.
     */
    suspend fun insertOutgoing(
        contactId: String,
        text: String,
        nowMs: Long,
        replyToMessageId: String? = null,
        expireSecs: Int = 0,
    ): ChatMessage {
        // Outgoing rows start as SENDING, queued and already seen, with no remote id until
        // setRemoteId records one.
        val msg = ChatMessage(
            id = UUID.randomUUID().toString(),
            contactId = contactId,
            text = text,
            kind = MessageKind.TEXT,
            isFromMe = true,
            timestampMs = nowMs,
            status = MessageStatus.SENDING,
            remoteId = null,
            expireSecs = expireSecs,
            resent = false,
            isIntro = false,
            queued = true,
            seen = true,
            replyToMessageId = replyToMessageId,
        )
        // entity() throws before the insert when the key is missing, so no partial row is stored.
        dao.insert(entity(msg))
        return msg
    }

    suspend fun insertIncoming(
        contactId: String,
        text: String,
        timestampMs: Long,
        remoteId: String?,
        expireSecs: Int,
        kind: MessageKind,
        expiresAt: Long? = null,
    ): ChatMessage? = insertIncomingWithId(
        id = UUID.randomUUID().toString(),
        contactId = contactId,
        kind = kind,
        text = text,
        timestampMs = timestampMs,
        remoteId = remoteId,
        expireSecs = expireSecs,
        expiresAt = expiresAt,
    )

    /**
     * Persist an outgoing row under a caller-chosen id. Throws when the key
     * is gone.
     */
    suspend fun insertOutgoingWithId(
        id: String,
        contactId: String,
        kind: MessageKind,
        text: String,
        nowMs: Long,
        expireSecs: Int,
    ): ChatMessage {
        val msg = ChatMessage(
            id = id,
            contactId = contactId,
            text = text,
            kind = kind,
            isFromMe = true,
            timestampMs = nowMs,
            status = MessageStatus.SENDING,
            remoteId = null,
            expireSecs = expireSecs,
            resent = false,
            isIntro = false,
            queued = true,
            seen = true,
        )
        dao.insert(entity(msg))
        return msg
    }

    /**
     * Returns the stored row, or null for a duplicate delivery of the same
     * remote id from this contact. The duplicate check runs in one
     * transaction with the write, and a constraint failure that turns out
     * to be a duplicate also yields null. May throw when the key is gone.
     */
    suspend fun insertIncomingWithId(
        id: String,
        contactId: String,
        kind: MessageKind,
        text: String,
        timestampMs: Long,
        remoteId: String?,
        expireSecs: Int,
        expiresAt: Long?,
    ): ChatMessage? {
        // Incoming rows start as DELIVERED and unseen, never queued.
        val msg = ChatMessage(
            id = id,
            contactId = contactId,
            text = text,
            kind = kind,
            isFromMe = false,
            timestampMs = timestampMs,
            status = MessageStatus.DELIVERED,
            remoteId = remoteId?.lowercase(),
            expireSecs = expireSecs,
            resent = false,
            isIntro = false,
            queued = false,
            seen = false,
            expiresAt = expiresAt?.takeIf { expireSecs > 0 },
        )
        val e = entity(msg)
        // Only rows with a remote id take part in deduplication, so two deliveries without an id
        // are both stored.
        if (remoteId == null) {
            // No id to dedupe on: always store.
            dao.insert(e)
            return msg
        }
        // The tag is null only when the key is missing, since remoteId is non-null here. The row
        // is not stored without it, because a tagless row would escape every later duplicate
        // check.
        val tag = e.remoteIdTag ?: throw IllegalStateException("database key unavailable")
        // The duplicate check and the insert share one transaction, so two deliveries of the same
        // remote id cannot both pass the count. Outside the transaction the constraint handler
        // below covers the rest.
        return try {
            db.withTransaction {
                // A reused local id is an error, not a duplicate. It throws instead of returning
                // null, so the caller never takes a colliding id for an already-seen delivery.
                if (dao.byId(id) != null) throw IllegalStateException("message id in use")
                // Returning null leaves the block without writing anything. Callers read null as a
                // duplicate, not a failure.
                if (dao.countIncoming(contactId, tag) > 0) return@withTransaction null
                dao.insert(e)
                msg
            }
        } catch (e: SQLiteConstraintException) {
            // A concurrent insert of the same remote id counts as a duplicate.
            if (dao.countIncoming(contactId, tag) > 0) null else throw e
        }
    }

    /**
     * True when the id is already stored as an incoming message of this
     * contact. May throw when the key is gone.
     */
    suspend fun hasIncomingRemote(contactId: String, remoteId: String): Boolean {
        val tag = sealer.remoteIdTag(remoteId) ?: throw IllegalStateException("database key unavailable")
        return dao.countIncoming(contactId, tag) > 0
    }

    /**
     * A local-only line. [kind] picks the rendering and defaults to
     * [MessageKind.SYSTEM]. May throw when the key is gone.
     */
    suspend fun insertSystem(
        contactId: String,
        text: String,
        nowMs: Long,
        kind: MessageKind = MessageKind.SYSTEM,
    ): ChatMessage {
        // Local lines are READ and seen, never queued, and never carry a timer.
        val msg = ChatMessage(
            id = UUID.randomUUID().toString(),
            contactId = contactId,
            text = text,
            kind = kind,
            isFromMe = false,
            timestampMs = nowMs,
            status = MessageStatus.READ,
            remoteId = null,
            expireSecs = 0,
            resent = false,
            isIntro = false,
            queued = false,
            seen = true,
        )
        dao.insert(entity(msg))
        return msg
    }

    /**
     * An accepted request's intro, stored as the contact's first incoming text. Null for a
     * duplicate; may throw when the key is gone.
     */
    suspend fun appendInbound(contactId: String, remoteId: String, text: String, atMs: Long): ChatMessage? =
        insertIncoming(contactId, text, atMs, remoteId, expireSecs = 0, kind = MessageKind.TEXT)

    /** A timer-change line, stored as a [MessageKind.TIMER] local row. */
    suspend fun insertTimerLine(contactId: String, text: String, nowMs: Long): ChatMessage =
        insertSystem(contactId, text, nowMs, kind = MessageKind.TIMER)

    suspend fun keyEventTimes(contactId: String): List<Long> =
        dao.keyEventTimes(contactId)

    suspend fun failQueued(contactId: String): Int = dao.failQueued(contactId)

    /**
     * Returns null when the contact has no key events.
     */
    suspend fun lastKeyEvent(contactId: String): Long? =
        dao.keyEventTimes(contactId).maxOrNull()

    suspend fun dropIntro(id: String) {
        dao.dropIntro(id)
    }

    suspend fun markIntroDropped(id: String) {
        dao.markIntroDropped(id)
    }

    // ---- disappearing-message expiry -------------------------------------

    /**
     * An expired row's identity. [toString] is redacted so a log line
     * carries no message ids.
     */
    class Expired(
        val id: String,
        val contactId: String,
        val isFromMe: Boolean,
        val kind: MessageKind,
        val remoteId: String?,
    ) {
        /**
         * Data classes or default toString could print ids. This one never does.
         */
        override fun toString(): String = "Expired(redacted)"
    }

    /** Every row whose countdown elapsed by [now], with its remote id when
     *  that opens. */
    suspend fun expired(now: Long): List<Expired> =
        dao.expired(now).map {
            // The body is never opened here. Expired rows are listed even when their body does not
            // open, and only the remote id may come back null.
            Expired(
                it.id,
                it.contactId,
                it.isFromMe,
                MessageKind.from(it.kind),
                it.sealedRemoteId?.let { sealed ->
                    sealer.open(it.contactId, "remote:${it.id}", sealed)?.toString(Charsets.US_ASCII)
                },
            )
        }

    /** Soonest pending expiry across every thread. */
    suspend fun nextExpiry(): Long? = dao.nextExpiry()

    /** Starts the countdown for a thread, or for one message when
     *  [messageId] is given. */
    suspend fun startCountdown(contactId: String, now: Long, messageId: String? = null) {
        // With a null messageId the countdown starts for the whole thread. Otherwise only the one
        // row is affected.
        if (messageId == null) dao.startCountdown(contactId, now)
        else dao.startCountdownFor(contactId, messageId, now)
    }

    /** Starts the countdown for the row [id]. */
    suspend fun startOwnCountdown(id: String, now: Long) {
        dao.startOwnCountdown(id, now)
    }

    /** Sets the row's timer and absolute expiry. */
    suspend fun setExpiry(id: String, secs: Int, expiresAt: Long?) {
        dao.setExpiry(id, secs, expiresAt)
    }

    suspend fun deleteIds(ids: List<String>) {
        // An empty list returns without starting a purge run.
        if (ids.isEmpty()) return
        // Deletes go through purge.run rather than straight to the dao.
        purge.run { dao.deleteIds(ids) }
    }

    /** Checkpoints the database through [Purge]. */
    suspend fun checkpoint(): Boolean = purge.checkpoint()

    /**
     * Inserts or updates a recovery row under the stable [id], in one
     * transaction. May throw when the key is gone.
     */
    suspend fun saveRecoveryRow(
        id: String,
        contactId: String,
        text: String,
        timestampMs: Long,
        kind: MessageKind,
        recovery: String,
    ) {
        val e = entity(
            ChatMessage(
                id = id,
                contactId = contactId,
                text = text,
                kind = kind,
                isFromMe = false,
                timestampMs = timestampMs,
                status = MessageStatus.READ,
                remoteId = null,
                expireSecs = 0,
                resent = false,
                isIntro = false,
                queued = false,
                seen = true,
                recovery = recovery,
            ),
        )
        // The existence check and the write share one transaction, so a concurrent save of the
        // same id cannot turn both into inserts.
        db.withTransaction {
            if (dao.byId(id) == null) dao.insert(e) else dao.update(e)
        }
    }

    suspend fun recoveryRows(contactId: String): List<Pair<String, String>> =
        dao.recoveryRows(contactId).map { it.id to it.recovery }

    /** Purges one row by id through [Purge]. */
    suspend fun purgeRow(id: String) {
        purge.deleteMessage(id)
    }

    suspend fun markResent(id: String) {
        dao.markResent(id)
    }

    /** Counts a failed attempt; an exhausted one fails the row. */
    suspend fun recordSendFailure(id: String, failures: Int, exhausted: Boolean) {
        // An exhausted attempt fails the row. Any other attempt records the count and leaves the
        // row to retry.
        if (exhausted) dao.failAfter(id, failures) else dao.retryLater(id, failures)
    }

    suspend fun save(m: ChatMessage) {
        dao.update(entity(m))
    }

    suspend fun setStatus(id: String, status: MessageStatus) {
        dao.setStatus(id, status.code)
    }

    suspend fun setQueued(id: String, queued: Boolean) {
        dao.setQueued(id, queued)
    }

    suspend fun markSeen(id: String) {
        dao.markSeen(id)
    }

    /** True once [contactId] has sent a message we stored. */
    suspend fun hasIncoming(contactId: String): Boolean =
        dao.hasIncoming(contactId)

    /** True once [contactId] has an outgoing row carrying a remote id. */
    suspend fun hasOutgoingWithRemoteId(contactId: String): Boolean =
        dao.hasOutgoingWithRemoteId(contactId)

    /**
     * Records the server id, timer, intro flag and [acceptedAt] on an
     * existing row; does nothing when the row is gone. May throw when the
     * key is gone.
     */
    suspend fun setRemoteId(id: String, remoteId: String, expireSecs: Int, intro: Boolean = false, acceptedAt: Long? = null) {
        // A missing row returns before any sealing happens, so a gone row never throws, even
        // without the key. The seal binds to the stored row's contact, not to a value from the
        // caller.
        val existing = dao.byId(id) ?: return
        val remote = remoteId.lowercase()
        // This tags the lowercased value, the same form entity() tags. Otherwise rows written here
        // and rows written there would not match under countIncoming.
        val tag = sealer.remoteIdTag(remote) ?: throw IllegalStateException("database key unavailable")
        val sealed = sealer.seal(existing.contactId, "remote:${existing.id}", remote.toByteArray(Charsets.US_ASCII))
            ?: throw IllegalStateException("database key unavailable")
        dao.setRemote(id, tag, sealed, expireSecs, intro, acceptedAt)
    }

    /** Stamps the acceptance instant. */
    suspend fun setAccepted(id: String, at: Long) {
        dao.setAccepted(id, at)
    }

    /** Stamps the first-attempt instant. */
    suspend fun markAttempt(id: String, at: Long) {
        dao.markAttempt(id, at)
    }

    /** Requeues a row. */
    suspend fun requeue(id: String) {
        dao.requeue(id)
    }

    /** Requeues a row as a fresh send. */
    suspend fun requeueAfresh(id: String) {
        dao.requeueAfresh(id)
    }

    /**
     * Reads only the status column without opening the body, so it still works while the key is
     * missing.
     */
    suspend fun storedStatus(id: String): MessageStatus? =
        dao.byId(id)?.let { MessageStatus.from(it.status) }

    /** Whether a row still exists, without decrypting its body. */
    suspend fun exists(id: String): Boolean = dao.byId(id) != null

    /** (local id, remote id) of the contact's unread incoming messages; the
     *  remote id is null when it does not open. */
    suspend fun unreadIncoming(contactId: String): List<Pair<String, String?>> =
        dao.unreadIncoming(contactId).map { row ->
            row.id to row.sealedRemoteId
                ?.let { sealer.open(row.contactId, "remote:${row.id}", it)?.toString(Charsets.US_ASCII) }
        }

    /**
     * The contact's deliverable queued backlog. Stops at the first row that
     * does not open while the key is gone; a row that does not open while
     * the key is present is failed and skipped.
     */
    suspend fun drainable(contactId: String): List<ChatMessage> {
        // This returns before any row is read, so no queued row can be marked failed while the key
        // is missing.
        if (!sealer.isAvailable()) return emptyList()
        val drained = mutableListOf<ChatMessage>()
        for (entity in dao.queuedFor(contactId)) {
            val message = toModel(entity)
            if (message != null) {
                drained += message
                continue
            }
            // Stop here when the key is gone.
            if (!sealer.isAvailable()) return drained
            // The key is present yet this row will not open: fail it.
            dao.setQueued(entity.id, false)
            dao.setStatus(entity.id, MessageStatus.FAILED.code)
        }
        return drained
    }

    /**
     * A contact whose latest row does not open drops out of the summary entirely. An older,
     * readable row is not used in its place.
     */
    fun observeConversations(): Flow<List<ConversationSummary>> =
        dao.observeLatestByTime()
            .map { rows ->
                rows.mapNotNull { row ->
                    val last = toModel(row) ?: return@mapNotNull null
                    ConversationSummary(last.contactId, last.timestampMs, last)
                }
            }
            .flowOn(io)

    /**
     * Like deleteIds, orphan removal goes through purge.run. Returns the count reported by the
     * dao.
     */
    suspend fun purgeOrphans(): Int = purge.run { dao.deleteOrphans() }

    /** Unread counts per contact. */
    fun observeUnread(): Flow<Map<String, Int>> =
        dao.observeUnread().map { rows -> rows.associate { it.contactId to it.n } }

    /** Ids of every row of [contactId]. */
    suspend fun idsFor(contactId: String): List<String> = dao.idsFor(contactId)

    suspend fun insertCall(contactId: String, body: String, atMs: Long, isFromMe: Boolean, expireSecs: Int, expiresAt: Long?): ChatMessage {
        // Call rows take expiresAt as given. Unlike incoming messages, a call row keeps expiresAt
        // even when expireSecs is 0.
        val msg = ChatMessage(
            id = UUID.randomUUID().toString(),
            contactId = contactId,
            text = body,
            kind = MessageKind.CALL,
            isFromMe = isFromMe,
            timestampMs = atMs,
            status = MessageStatus.READ,
            remoteId = null,
            expireSecs = expireSecs,
            resent = false,
            isIntro = false,
            queued = false,
            seen = true,
            expiresAt = expiresAt,
        )
        dao.insert(entity(msg))
        return msg
    }

    /** Every call entry across all conversations. */
    fun observeCalls(): Flow<List<ChatMessage>> =
        dao.observeCalls().map { rows -> rows.mapNotNull(::toModel) }.flowOn(io)

    suspend fun callIds(): List<String> = dao.callIds()
}
