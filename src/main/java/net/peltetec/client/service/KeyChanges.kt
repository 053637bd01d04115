package net.peltetec.client.service

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.PeerKeyState
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.KeyRotationCopy
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

// The key-change handling of ChatService: key mismatches, learned KEM keys, a peer's
// identity rotation, and re-sends armed until the circuit to a peer is actually up.
class KeyChanges(
    private val core: CoreApi,
    // Looked up on each use, so a swapped store is picked up.
    private val contactsOf: () -> ContactService,
    private val messagesOf: () -> MessageStore,
    private val lastRecipient: () -> String?,
    private val resendArmed: suspend (localIds: List<String>, identityHex: String, current: () -> Boolean) -> Unit,
    // The contacts lock — a peer rotation moves the contact's primary id, so the
    // old-key → new-key swap runs under it. Defaults to a private lock.
    private val contactsLock: () -> Mutex = Mutex().let { own -> { own } },
    // The scope the armed re-sends run on.
    private val sendScope: CoroutineScope,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val contacts: ContactService get() = contactsOf()
    private val messages: MessageStore get() = messagesOf()

    /**
     * React to a core event on [io].
     *
     * [isCurrent] is re-checked before each row mutation, so an event arriving after a
     * wipe writes nothing. Failures are logged, not thrown.
     */
    suspend fun onEvent(e: CoreEvent, isCurrent: () -> Boolean = { true }): Unit = withContext(io) {
        try {
            when (e) {
                is CoreEvent.PeerKey -> when (e.state) {
                    PeerKeyState.MISMATCH -> { if (isCurrent()) contacts.markMismatch(e.peer, now()) }
                    PeerKeyState.KEM_LEARNED -> { if (isCurrent()) contacts.learnKem(e.peer, e.agreement) }
                    else -> Unit
                }
                is CoreEvent.PeerRotated -> rotated(e, isCurrent)
                // The circuit is UP (not merely asked for): flush whatever was armed for this
                // peer, so it lands into a live circuit.
                is CoreEvent.CircuitEstablished -> circuitUp(e.peer.lowercase(), isCurrent)
                is CoreEvent.State ->
                    if (e.state == ConnectionState.DISCONNECTED) lock.withLock { established.clear() }
                else -> Unit
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the Exception catch below doesn't swallow it.
            throw ce
        } catch (_: Exception) {
            // A failed event is logged; the event stream goes on.
            RLog.w(LogEvent.CHAT_EVENT_FAILED)
        }
    }

    /**
     * Drop the in-memory circuit and arming bookkeeping.
     */
    suspend fun forget() {
        // Both maps are cleared under one lock, so no armed id can be flushed against a circuit
        // recorded before the reset.
        lock.withLock {
            armed.clear()
            established.clear()
        }
    }

    /** Re-send jobs launched by [hand], tracked until they complete. */
    private val sends = HashSet<Job>()

    /**
     * Waits until every launched re-send job has finished, including jobs launched
     * while waiting.
     */
    internal suspend fun awaitSends() {
        while (true) {
            // Take and clear the set in one step. Jobs launched during joinAll land in the fresh
            // set and are picked up on the next pass, and the loop ends only when a pass finds
            // nothing.
            val snapshot = synchronized(sends) { sends.toList().also { sends.clear() } }
            if (snapshot.isEmpty()) break
            snapshot.joinAll()
        }
    }

    // ── a peer rotated to a new identity ───────────────

    private suspend fun rotated(e: CoreEvent.PeerRotated, current: () -> Boolean) {
        // Identities are compared lowercased, matching the keys used by circuitUp, armed and
        // rotatingAway.
        val old = e.old.lowercase()
        // `old` is marked rotating for the duration of the row move.
        synchronized(rotating) { rotating += old }
        // The rotating mark is removed on both the failure path and the success path, so a thrown
        // move never leaves `old` marked.
        val moved = try {
            moveRow(e, old, current)
        } catch (t: Throwable) {
            synchronized(rotating) { rotating -= old }
            throw t
        }
        synchronized(rotating) { rotating -= old }
        // Null means nothing moved, so no recipient change, system row or offer follows.
        val (before, summary) = moved ?: return
        if (!current()) return

        // Re-point the core's recipient at the new key, but only when it was the
        // rotated peer.
        if (lastRecipient() == summary.id) {
            core.setRecipient(summary.identityKey.lowercase(), summary.agreementKey)
        }

        // One timestamp is shared by the system row, the offer row and the resend-window cut-off.
        val now = now()
        messages.insertSystem(
            summary.id,
            KeyRotationCopy.updated(summary.displayName, wasCompared = before.safetyNumberComparedAt != null),
            now,
            MessageKind.KEY_EVENT,
        )
        // The offer goes only when the undelivered backlog is non-empty.
        val pending = undelivered(messages.list(summary.id), now)
        // Checked again before writing the offer, since the list read can span a wipe.
        if (pending.isNotEmpty() && current()) {
            val id = UUID.randomUUID().toString()
            messages.saveRecoveryRow(
                id, summary.id,
                KeyRotationCopy.resendOffer(pending.size, summary.displayName),
                now, MessageKind.RECOVERY_OFFER, ROTATION_OFFER,
            )
        }
    }

    /** Old identities whose rotation is in progress. */
    fun rotatingAway(): Set<String> = synchronized(rotating) { rotating.toSet() }

    /** Marks the event's old identity as rotating. */
    fun rotationArrived(e: CoreEvent) {
        if (e is CoreEvent.PeerRotated) synchronized(rotating) { rotating += e.old.lowercase() }
    }

    /** Clears the rotating mark of the event's old identity. */
    fun rotationDropped(e: CoreEvent) {
        if (e is CoreEvent.PeerRotated) synchronized(rotating) { rotating -= e.old.lowercase() }
    }

    /**
     * The atomic row move under [contactsLock]: the contact found under [old] is moved to
     * the rotated identity. Null = nothing moved.
     */
    private suspend fun moveRow(
        e: CoreEvent.PeerRotated,
        old: String,
        current: () -> Boolean,
    ): Pair<ContactEntity, ContactEntity>? = contactsLock().withLock {
        // Checked again after acquiring the lock, because a wipe may have happened while waiting
        // for it.
        if (!current()) return@withLock null
        val before = contacts.byIdentity(old) ?: return@withLock null
        val summary = try {
            contacts.applyPeerRotation(
                old = old, new = e.new,
                agreement = e.agreement, kem = e.kem,
                version = e.version,
                beforeMove = { id -> messages.failQueued(id) },
            )
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // A store fault is logged; nothing was moved.
            RLog.w(LogEvent.ROTATION_NOT_SAVED)
            return@withLock null
        }
        if (summary == null) {
            // The store refused the rotation.
            RLog.w(LogEvent.ROTATION_NOT_APPLIED)
            return@withLock null
        }
        Pair(before, summary)
    }

    /**
     * The user took a rotation's resend offer [offerId]: the contact's undelivered backlog
     * is requeued (media rows fail), the non-media ids are armed for the next circuit to
     * the contact, and the offer row is removed.
     */
    suspend fun resendAfterRotation(
        contactId: String,
        offerId: String,
        isCurrent: () -> Boolean,
    ): Unit = withContext(io) {
        try {
            if (!isCurrent()) return@withContext
            val contact = contacts.byId(contactId) ?: return@withContext
            val identity = contact.identityKey.lowercase()
            val all = messages.list(contactId)
            // The offer must still exist. It is purged after a successful requeue, so a repeated
            // tap finds no offer and requeues nothing.
            if (all.none { it.id == offerId && isRotationOffer(it) }) return@withContext
            val pending = undelivered(all, now())
            if (!isCurrent()) return@withContext
            for (m in pending) {
                messages.setStatus(
                    m.id,
                    if (m.kind.isMedia) MessageStatus.FAILED else MessageStatus.UNCONFIRMED,
                )
            }
            // Media rows were just marked FAILED, so only non-media ids are armed for re-send.
            val ids = pending.filter { !it.kind.isMedia }.map { it.id }
            val waiting = lock.withLock {
                armed.getOrPut(identity) { LinkedHashSet() }.addAll(ids)
                // If the circuit is already up, no CircuitEstablished event will come to flush
                // these ids, so they are handed over now. That includes any ids armed earlier for
                // this peer.
                if (identity in established) armed.remove(identity)?.toList() else null
            }
            messages.purgeRow(offerId)
            if (waiting != null) hand(waiting, identity, isCurrent)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            RLog.w(LogEvent.CHAT_EVENT_FAILED)
        }
    }

    /** Recovery tag shared by [rotated]'s offer row and [isRotationOffer]'s recognition
     *  of the same row. */
    companion object {
        const val ROTATION_OFFER = "rotation"

        /** Whether [m] is a rotation's resend offer. */
        fun isRotationOffer(m: ChatMessage): Boolean =
            m.kind == MessageKind.RECOVERY_OFFER && m.recovery == ROTATION_OFFER

        /** The resend window. */
        const val RESEND_WINDOW_MS: Long = 72L * 3_600_000L // 3 days

        /**
         * What a rotation offers to re-send: own SENT rows with a remote id, inside
         * [RESEND_WINDOW_MS]. [nowMs] is [now]'s unit.
         */
        internal fun undelivered(all: List<ChatMessage>, nowMs: Long): List<ChatMessage> =
            all.filter {
                // For example, 72 × 3,600,000 = 259,200,000 ms. A row exactly that old is still
                // offered, because the comparison is <=.
                it.isFromMe &&
                    it.status == MessageStatus.SENT &&
                    it.remoteId != null &&
                    nowMs - it.timestampMs <= RESEND_WINDOW_MS
            }
    }

    // ── arming a re-send until the circuit is actually up ─

    /** Guards [established] and [armed]. */
    private val lock = Mutex()

    /** Recipients the core reports a live circuit to. Guarded by [lock]. */
    private val established = HashSet<String>()

    /** Recipient (lowercased identityKey hex) → local ids asked to ride the next connection
     *  to them. Guarded by [lock]. */
    private val armed = HashMap<String, LinkedHashSet<String>>()

    /** Old identities mid-rotation. Guarded by its own monitor. */
    private val rotating = HashSet<String>()

    /**
     * The circuit to [peer] is UP: record it and flush whatever was armed for it.
     */
    private suspend fun circuitUp(peer: String, current: () -> Boolean) {
        if (!current()) return
        val waiting = lock.withLock {
            established += peer
            // Removing the entry means each armed id is handed over once. Ids armed later for an
            // established peer are flushed at arming time instead.
            armed.remove(peer)?.toList()
        } ?: return
        hand(waiting, peer, current)
    }

    /** Launches the re-send of [localIds] on [sendScope], tracked in [sends] until it
     *  completes. */
    private fun hand(
        localIds: List<String>,
        identityHex: String,
        current: () -> Boolean,
    ) {
        // An empty list launches no job.
        if (localIds.isEmpty()) return
        val job = sendScope.launch {
            try {
                resendArmed(localIds, identityHex, current)
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                RLog.w(LogEvent.CHAT_EVENT_FAILED)
            }
        }
        // The job is added before its completion handler is registered. A handler registered on an
        // already finished job runs at once, so a job that completes quickly is still removed
        // rather than left in the set.
        synchronized(sends) { sends += job }
        job.invokeOnCompletion { synchronized(sends) { sends.remove(job) } }
    }
}
