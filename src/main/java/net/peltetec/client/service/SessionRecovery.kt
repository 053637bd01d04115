package net.peltetec.client.service

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreError
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.PeerKeyState
import net.peltetec.client.core.StatusKind
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.RecoveryCopy
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Tracks delivery failures reported by core, resends eligible messages
 * and maintains the recovery rows shown in the affected chats.
 */
internal class SessionRecovery(
    private val core: CoreApi,
    private val contactsOf: () -> ContactService,
    private val messagesOf: () -> MessageStore,
    internal val sends: suspend (ChatMessage, String, String, Boolean) -> Int,
    private val schedule: (Long, suspend () -> Unit) -> Unit,
    private val sendScope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val keyEventTimes: suspend (String) -> List<Long> = { emptyList() },
) {
    private val contacts get() = contactsOf()
    private val messages get() = messagesOf()
    private val lock = Mutex()
    private val jobs = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    // Waits until every handed-off send has completed.
    internal suspend fun awaitSends() {
        // Loops because a completion may hand off further sends. Each pass takes a snapshot under
        // the monitor and clears it, then joins it, until no job is left.
        while (true) {
            val batch = synchronized(handedOff) { handedOff.toList().also { handedOff.clear() } }
            if (batch.isEmpty()) return
            batch.joinAll()
        }
    }
    private val handedOff = ArrayList<Job>()

    private class Pending {
        val undelivered = HashSet<String>()
        val reset = HashSet<String>()
        var token = 0L
        var busyRetries = 0
    }

    @Volatile
    private var closed = false
    @Volatile
    internal var epoch = 0L
    private val pending = HashMap<String, Pending>()
    private var nextToken = 0L

    // Message ids already resent automatically; a repeated event must not
    // resend them again.
    private val resent = HashSet<String>()

    // First sends already redispatched after they were lost from the queue.
    private val firstSends = HashSet<String>()

    // Resends that arrived while the message was still SENDING; they are
    // replayed once its status changes.
    private val deferred = HashMap<String, Deferred>()

    // Automatic resends handed off but not yet completed. A replaced
    // session or a key mismatch turns them back into fallback candidates.
    private val autoInFlight = HashMap<String, Deferred>()

    private val rows = HashMap<RowKey, Row>()
    private val newSessions = HashSet<String>()

    // Persistence failures are only logged; other status events and key
    // mismatches are handled under the lock.
    suspend fun onEvent(e: CoreEvent, isCurrent: () -> Boolean = { true }) {
        if (e is CoreEvent.Status) when (e.kind) {
            StatusKind.STATE_PERSIST_FAILED -> RLog.w(LogEvent.STATE_PERSIST_FAILED)
            StatusKind.STATE_RESTORE_FAILED -> RLog.w(LogEvent.STATE_RESTORE_FAILED)
            else -> guarded(isCurrent) {
                // Peer and message id are lowercased so every lookup and set here uses one form of
                // the id.
                handle(e.kind, e.peer.lowercase(), e.messageId.lowercase(), e.detail, isCurrent)
            }
        } else if (e is CoreEvent.PeerKey &&
            (e.state == PeerKeyState.MISMATCH || e.state == PeerKeyState.BAD_SIGNATURE)
        ) guarded(isCurrent) {
            contact(e.peer.lowercase())?.let { dropAutomaticResendsLocked(it.id) }
        }
    }

    // Replays a resend that was deferred while the message was still SENDING.
    suspend fun statusChanged(localId: String) = guarded { statusChangedLocked(localId) { true } }

    // Resends the targets of a recovery offer on the user's request, or
    // demotes the offer when the peer key is not pinned or no target remains.
    suspend fun resendFallback(contactId: String, offerId: String) = guarded {
        val c = contacts.byId(contactId) ?: return@guarded
        val list = messages.list(contactId)
        val row = list
            .firstOrNull { it.id == offerId && it.kind == MessageKind.RECOVERY_OFFER && !KeyChanges.isRotationOffer(it) }
            ?: return@guarded
        val data = decode(row.recovery)
        val expected = c.identityKey.lowercase()
        val currentPeer = core.peerKeyState(expected)
        if (currentPeer == PeerKeyState.UNKNOWN) return@guarded
        // Only messages sent after the latest key event are resent.
        val successor = keyEventTimes(contactId).maxOrNull()
        val targets = list.filter {
            it.isFromMe && it.id in (data?.targets ?: emptySet()) && it.remoteId != null &&
                (it.status == MessageStatus.NOT_DELIVERED || it.status == MessageStatus.SENT || it.status == MessageStatus.UNCONFIRMED) &&
                (successor == null || it.timestampMs > successor)
        }
        if (currentPeer != PeerKeyState.PINNED || targets.isEmpty()) {
            demote(row, data?.kind)
            return@guarded
        }
        targets.forEach { message ->
            val queued = message.copy(status = move(message.id, message.status, DeliveryEvent.UserResend))
            // remoteId is non-null here because the filter requires it.
            dispatch(queued, expected, message.remoteId!!) { true }
        }
        // The cache entry is dropped so the next failure builds a new row instead of extending the
        // purged one.
        data?.kind?.let { rows.remove(RowKey(contactId, it)) }
        messages.purgeRow(offerId)
    }

    fun close() { closed = true }

    // Clears all recovery state and invalidates sends handed off before.
    suspend fun forget() = lock.withLock {
        // closed is raised while clearing so queued jobs that check it outside the lock skip their
        // send. The epoch bump also voids their completions and any armed fallback timers.
        closed = true; epoch++
        pending.clear(); resent.clear(); firstSends.clear(); deferred.clear(); autoInFlight.clear(); rows.clear(); newSessions.clear()
        closed = false
    }

    private suspend fun guarded(isCurrent: () -> Boolean = { true }, block: suspend () -> Unit): Unit = withContext(io) {
        // Cancellation propagates; any other failure is logged and swallowed so one bad event does
        // not stop later ones.
        try { lock.withLock { if (!closed && isCurrent()) block() } } catch (e: CancellationException) { throw e } catch (e: Exception) { RLog.w(LogEvent.CHAT_EVENT_FAILED) }
    }

    private suspend fun handle(kind: StatusKind, peer: String, id: String, detail: Int, isCurrent: () -> Boolean) {
        // A replaced session cancels the contact's automatic resends and
        // forgets its cached recovery rows.
        if (kind == StatusKind.SESSION_REPLACED) {
            val c = contact(peer) ?: return
            dropAutomaticResendsLocked(c.id)
            // Cached rows are dropped and newSessions stops storedRow from reusing rows persisted
            // before the replacement.
            rows.keys.removeAll { it.contact == c.id }; newSessions.add(c.id)
            return
        }
        if (kind == StatusKind.DECRYPT_FAILED) {
            if (id.isEmpty()) return
            val c = contact(peer) ?: return
            // The aggregate row counts at most MAX_DECRYPT_FAILED_IDS
            // distinct messages.
            val row = rows[RowKey(c.id, RowKind.DECRYPT_FAILED)]
            // When a cached row exists, a duplicate id or a full row (256 ids) skips the save, so
            // the count only grows on a new distinct id. A missing cached row always starts a
            // fresh one.
            if (row == null || (row.ids.size < MAX_DECRYPT_FAILED_IDS && row.ids.add(id)))
                upsertRow(RowKind.DECRYPT_FAILED, c, ids = setOf(id), offer = false)
            return
        }
        when (kind) {
            StatusKind.PEER_UNDELIVERED -> peerUndelivered(peer, id, detail)
            StatusKind.RESEND_ELIGIBLE -> resendEligible(peer, id, isCurrent)
            StatusKind.QUEUED_SEND_LOST -> queuedSendLost(peer, id, isCurrent)
            StatusKind.ACK_UNKNOWN -> {
                val (_, m) = outgoing(peer, id) ?: return
                val status = move(m.id, m.status, DeliveryEvent.AckUnknown)
                // The deferred resend is replayed only when the status actually changed.
                if (status == m.status) return
                // A changed status may release a resend deferred while the
                // message was SENDING.
                statusChangedLocked(m.id, isCurrent)
                return
            }
            else -> return
        }
    }

    private suspend fun peerUndelivered(peer: String, id: String, reason: Int) {
        val (c, m) = outgoing(peer, id) ?: return
        if (m.status.isDeliveredOrRead()) return
        // Reasons 1 and 2 mark the message undelivered, 3 marks it for a
        // reset; the fallback timer evaluates both.
        when (reason) {
            // Reasons 1 and 2 map to PeerUndelivered; unknown reasons are ignored and no check is
            // armed.
            1, 2 -> {
                move(m.id, m.status, DeliveryEvent.PeerUndelivered(reason))
                pendingFor(c.id).undelivered.add(id)
            }
            // Reason 3 leaves the status as it is and only queues the id for the reset check.
            3 -> pendingFor(c.id).reset.add(id)
            else -> return
        }
        armFallback(c.id)
    }

    private suspend fun resendEligible(peer: String, id: String, isCurrent: () -> Boolean) {
        // resent holds remote ids and is filled before the hand-off, so a repeated event cannot
        // start a second resend.
        if (id in resent) return
        val (c, m) = outgoing(peer, id) ?: return
        if (m.status.isDeliveredOrRead()) return
        if (m.status == MessageStatus.SENDING) {
            // Resend once the message leaves SENDING.
            deferred[m.id] = Deferred(c.id, peer, id)
            // A pending resend supersedes the reset check for this id.
            pending[c.id]?.reset?.remove(id)
            return
        }
        val next = MessageStatusRules.apply(DeliveryEvent.ResendEligible, m.status)
        if (next == m.status) return
        // isCurrent is checked before any state changes, so a stale event leaves resent and
        // pending untouched.
        if (!isCurrent()) return
        resent.add(id)
        deferred.remove(m.id)
        pending[c.id]?.undelivered?.remove(id)
        pending[c.id]?.reset?.remove(id)
        // A failed status write is only logged; the resend still goes ahead with the new status.
        try { messages.setStatus(m.id, next) } catch (e: CancellationException) { throw e } catch (e: Exception) { RLog.w(LogEvent.CHAT_EVENT_FAILED) }
        val queued = m.copy(status = next)
        autoInFlight[m.id] = Deferred(c.id, peer, id)
        handOff(isCurrent, {
            sends(queued, peer, id, true)
        }) { rc ->
            autoResendCompleted(m.id, rc)
        }
    }

    // Completes an automatic resend: success records an auto-resent row,
    // a refused resend falls back, any other error is terminal.
    internal suspend fun autoResendCompleted(localId: String, rc: Int) {
        // A missing entry means dropAutomaticResendsLocked already turned this resend into a
        // fallback, so the late result is ignored.
        val d = autoInFlight.remove(localId) ?: return
        if (rc == 0) { mark(localId); contacts.byId(d.contactId)?.let { upsertRow(RowKind.AUTO_RESENT, it, ids = setOf(d.id), offer = false) }; return }
        if (rc == CoreError.RESEND_REFUSED.code) { fallBack(localId, d.contactId, d.id); return }
        messages.storedStatus(localId)?.let { move(localId, it, DeliveryEvent.TerminalError) }
    }

    // Sends run one at a time on a single worker, so the event source never
    // blocks and completions follow in FIFO order.
    private var worker: Job? = null

    private fun handOff(
        isCurrent: () -> Boolean,
        send: suspend () -> Int,
        completed: suspend (Int) -> Unit,
    ) {
        val decidedIn = epoch
        // The worker is started lazily, once. Its loop logs and swallows each job's failure so
        // later jobs still run.
        if (worker == null) worker = sendScope.launch { for (job in jobs) try { job() } catch (e: CancellationException) { throw e } catch (e: Exception) { RLog.w(LogEvent.CHAT_EVENT_FAILED) } }
        val job = CompletableDeferred<Unit>()
        synchronized(handedOff) { handedOff.add(job) }
        job.invokeOnCompletion { synchronized(handedOff) { handedOff.remove(job) } }
        // Each job rechecks closed, the epoch and isCurrent when it runs, so work queued before
        // forget() or a close is skipped. Its completion runs under the lock and again only if the
        // epoch is unchanged.
        val enqueued = jobs.trySend {
            try {
                if (!closed && epoch == decidedIn && isCurrent()) {
                    val rc = send()
                    guarded(isCurrent) { if (epoch == decidedIn) completed(rc) }
                }
            } finally { job.complete(Unit) }
        }
        // The channel is unlimited, so trySend fails only once the channel is closed. The job is
        // then completed at once so it does not stay in handedOff.
        if (enqueued.isFailure) job.complete(Unit)
    }

    // Marks the message undelivered unless it already arrived and schedules
    // the fallback check.
    private suspend fun fallBack(localId: String, contactId: String, id: String) {
        val current = messages.storedStatus(localId)
        if (current != null && !current.isDeliveredOrRead()) move(localId, current, DeliveryEvent.PeerUndelivered(1))
        pendingFor(contactId).undelivered.add(id)
        armFallback(contactId)
    }

    // Turns the contact's deferred and in-flight automatic resends into
    // fallback candidates.
    private suspend fun dropAutomaticResendsLocked(contactId: String) {
        sequenceOf(deferred, autoInFlight).forEach { entries ->
            entries.filterValues { it.contactId == contactId }.forEach { (localId, d) -> entries.remove(localId); fallBack(localId, contactId, d.id) }
        }
    }

    private suspend fun statusChangedLocked(localId: String, isCurrent: () -> Boolean) {
        val d = deferred.remove(localId) ?: return
        resendEligible(d.peer, d.id, isCurrent)
    }

    // Redispatches a first send lost from the core queue once, while it is
    // still SENDING or UNCONFIRMED.
    private suspend fun queuedSendLost(peer: String, id: String, isCurrent: () -> Boolean) {
        if (id in firstSends) return
        val (_, m) = outgoing(peer, id) ?: return
        // Only SENDING or UNCONFIRMED messages are redispatched; firstSends limits this to once
        // per id.
        if (m.status != MessageStatus.SENDING && m.status != MessageStatus.UNCONFIRMED) return
        if (!isCurrent()) return
        firstSends.add(id)
        dispatch(m, peer, id, isCurrent)
    }

    private fun dispatch(row: ChatMessage, identity: String, id: String, isCurrent: () -> Boolean) = handOff(isCurrent, { sends(row, identity, id, false) }) { rc ->
        if (rc != 0) messages.storedStatus(row.id)?.let { move(row.id, it, DeliveryEvent.TerminalError) }
    }

    private suspend fun mark(localId: String) {
        try { messages.markResent(localId) } catch (e: CancellationException) { throw e } catch (e: Exception) { RLog.w(LogEvent.CHAT_EVENT_FAILED) }
    }

    private fun pendingFor(contactId: String) = pending.getOrPut(contactId) { Pending() }

    // Checks the contact's pending failures after two seconds unless a
    // check is already scheduled.
    private fun armFallback(contactId: String) {
        val p = pendingFor(contactId)
        // A nonzero token means a check is already scheduled; further failures join it.
        if (p.token != 0L) return
        val token = ++nextToken
        p.token = token
        val decidedIn = epoch
        schedule(FALLBACK_DELAY_MS) { guarded { if (epoch == decidedIn) fallbackDue(contactId, token) } }
    }

    internal suspend fun fallbackDue(contactId: String, token: Long) {
        val p = pending[contactId] ?: return
        // A stale timer whose token no longer matches is ignored; armFallback hands out tokens
        // starting at 1.
        if (p.token != token) return
        pending.remove(contactId)
        val c = contacts.byId(contactId) ?: return
        val list = messages.list(contactId)
        val byRemote = HashMap<String, ChatMessage>()
        // putIfAbsent keeps the first outgoing message listed for a remote id.
        list.forEach { if (it.isFromMe) it.remoteId?.let { id -> byRemote.putIfAbsent(id, it) } }
        val fallback = p.undelivered.mapNotNull { byRemote[it] }.filter { it.status == MessageStatus.NOT_DELIVERED }
        // Ids reported both ways count only as undelivered, so a message never appears in both
        // rows.
        val reset = (p.reset - p.undelivered).mapNotNull { byRemote[it] }.filter { !it.status.isDeliveredOrRead() }
        if (fallback.isEmpty() && reset.isEmpty()) return
        var peer = core.peerKeyState(c.identityKey.lowercase())
        // An unknown peer key postpones the check up to MAX_BUSY_RETRIES times.
        if (peer == PeerKeyState.UNKNOWN && p.busyRetries < MAX_BUSY_RETRIES) {
            // The token is reset to 0 so armFallback schedules again, and p is put back because it
            // was removed above. After 3 retries the check goes on with UNKNOWN, and then no offer
            // is made.
            p.busyRetries++; p.token = 0L; pending[contactId] = p; armFallback(contactId); return
        }
        // Offers are allowed only for a pinned key without any key event at
        // or after the earliest affected message.
        val earliestReset = (fallback + reset).minOf { it.timestampMs }
        val offerEligible = peer == PeerKeyState.PINNED && run {
            val events = keyEventTimes(contactId)
            // Any key event at or after the earliest affected message rules out an offer; no
            // events at all allow it.
            events.all { it < earliestReset }
        }
        if (fallback.isNotEmpty()) upsertRow(RowKind.FALLBACK, c, targets = fallback.map { it.id }.toSet(), offer = offerEligible)
        if (reset.isNotEmpty()) upsertRow(RowKind.RESET, c, targets = reset.map { it.id }.toSet(), offer = offerEligible)
    }

    // Turns an offer row into a plain system row.
    private suspend fun demote(row: ChatMessage, kind: RowKind?) {
        try {
            messages.saveRecoveryRow(row.id, row.contactId, row.text, row.timestampMs, MessageKind.SYSTEM, row.recovery.orEmpty())
        } catch (e: CancellationException) { throw e } catch (e: Exception) { RLog.w(LogEvent.CHAT_EVENT_FAILED) }
        // Only a cached row is updated; the stored row is already rewritten as SYSTEM above.
        if (kind != null) rows[RowKey(row.contactId, kind)]?.offer = false
    }

    private suspend fun outgoing(peer: String, remoteId: String): Pair<ContactEntity, ChatMessage>? {
        // Ids that are not message-id hex are rejected before any lookup.
        if (!ContactCard.isMessageIdHex(remoteId)) return null
        val c = contact(peer) ?: return null
        val m = messages.byRemoteId(remoteId).firstOrNull { it.isFromMe && it.contactId == c.id } ?: return null
        return c to m
    }

    private suspend fun contact(identity: String) = contacts.byIdentity(identity)

    // Returns the new status only when it changed and was saved; otherwise it returns from.
    private suspend fun move(localId: String, from: MessageStatus, by: DeliveryEvent): MessageStatus {
        val next = MessageStatusRules.apply(by, from)
        if (next == from) return from
        try { messages.setStatus(localId, next); return next }
        catch (e: CancellationException) { throw e } catch (e: Exception) { RLog.w(LogEvent.CHAT_EVENT_FAILED) }
        return from
    }

    private fun text(kind: RowKind, count: Int, name: String): String = when (kind) {
        RowKind.AUTO_RESENT -> RecoveryCopy.autoResentRow(count, name)
        RowKind.FALLBACK -> RecoveryCopy.fallbackRow(count, name)
        RowKind.RESET -> RecoveryCopy.resetRow(count, name)
        RowKind.DECRYPT_FAILED -> RecoveryCopy.decryptFailedRow(count, name)
    }

    // Stored as "<kind code>:<sorted comma-separated local ids>".
    private fun encode(kind: RowKind, targets: Set<String>) = kind.code + ":" + targets.sorted().joinToString(",")

    private fun decode(info: String?): Info? {
        val parts = info?.split(":", limit = 2) ?: return null
        val kind = RowKind.entries.firstOrNull { it.code == parts[0] } ?: return null
        // Non-id entries are dropped silently; a missing target part gives an empty set.
        val targets = parts.getOrNull(1)?.split(",")?.filter { isLocalId(it) }?.toSet()
        return Info(kind, targets ?: emptySet())
    }

    private fun isLocalId(s: String) = try {
        // UUID.fromString also accepts non-canonical forms, so the round trip admits only
        // canonical lowercase ids.
        UUID.fromString(s).toString() == s.lowercase()
    } catch (e: IllegalArgumentException) {
        false
    }

    // The latest persisted row of this kind, unless the contact started a
    // new session since.
    private suspend fun storedRow(kind: RowKind, contactId: String): Row? {
        // After a replaced session the old persisted row is not extended; a new one is created.
        if (contactId in newSessions) return null
        val (id, data) = messages.recoveryRows(contactId).lastOrNull { decode(it.second)?.kind == kind } ?: return null
        val info = decode(data) ?: return null
        val message = messages.byId(id) ?: return null
        val row = Row(id, message.timestampMs, message.kind == MessageKind.RECOVERY_OFFER)
        row.targets.addAll(info.targets)
        return row
    }

    private suspend fun upsertRow(
        kind: RowKind,
        c: ContactEntity,
        ids: Set<String> = emptySet(),
        targets: Set<String> = emptySet(),
        offer: Boolean,
    ) {
        val key = RowKey(c.id, kind)
        // Fallback and reset rows count their targets and may carry an offer.
        val offerKind = kind == RowKind.FALLBACK || kind == RowKind.RESET
        // Only fallback and reset rows are restored from storage; other kinds start a fresh row
        // with a random id and the current time.
        val row = rows[key]
            ?: (if (offerKind) storedRow(kind, c.id) else null)
            ?: Row(UUID.randomUUID().toString(), now(), false)
        row.ids.addAll(ids)
        row.targets.addAll(targets)
        if (offerKind) row.offer = offer
        // Offer kinds count distinct targets (local ids); other kinds count reported ids.
        val count = (if (offerKind) row.targets else row.ids).size
        try {
            messages.saveRecoveryRow(
                row.id, c.id, text(kind, count, c.displayName), row.timestampMs,
                if (row.offer) MessageKind.RECOVERY_OFFER else MessageKind.SYSTEM, encode(kind, row.targets),
            )
            // The row is cached only after a successful save, so a failed save leaves no in-memory
            // row behind.
            rows[key] = row
        } catch (e: CancellationException) { throw e } catch (e: Exception) { RLog.w(LogEvent.CHAT_EVENT_FAILED) }
    }

    internal data class RowKey(val contact: String, val kind: RowKind)
    internal enum class RowKind(val code: String) { AUTO_RESENT("auto"), FALLBACK("fallback"), RESET("reset"), DECRYPT_FAILED("decrypt") }
    private class Deferred(val contactId: String, val peer: String, val id: String)

    private class Row(val id: String, val timestampMs: Long, var offer: Boolean) {
        val ids = HashSet<String>(); val targets = HashSet<String>()
    }

    private class Info(val kind: RowKind, val targets: Set<String>)

    private companion object {
        const val MAX_BUSY_RETRIES = 3
        const val MAX_DECRYPT_FAILED_IDS = 256
    }
}
