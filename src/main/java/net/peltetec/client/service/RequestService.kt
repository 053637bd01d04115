package net.peltetec.client.service

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.PinResult
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.IntroText
import net.peltetec.client.model.db.BlockedEntity
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.model.db.RequestEntity
import net.peltetec.client.model.db.TombstoneEntity
import net.peltetec.client.service.storage.MessageBody
import net.peltetec.client.service.storage.MessageSealer
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.Purge

/**
 * Knocks that have been received and not yet answered. They have no messages:
 * the intro is the one message a stranger gets.
 */
class RequestService(
    internal val db: PelteTecDatabase,
    private val core: CoreApi,
    private val contacts: ContactService,
    internal val messages: MessageStore,
    private val sealer: MessageSealer,
    private val purge: Purge,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) : ContactAdding {

    internal val dao = db.requests()
    /**
     * Serializes every write this service makes to requests and contacts, so an
     * [upsert] cannot restore a request that an [accept] has just removed.
     */
    internal val lock = Mutex()

    /**
     * This is the same mutex as the service's own lock, so other writers holding it cannot
     * interleave with upsert, accept, save or delete. Kotlin's Mutex is not reentrant, so a holder
     * must not call those methods.
     */
    internal val contactsLock: Mutex get() = lock

    /**
     * The stored plaintext intro, or null — absent when there wasn't one, or
     * when the sealer refused to open it under this row's id.
     */
    private fun openIntro(e: RequestEntity): String? {
        val id = e.introMessageId ?: return null
        val sealed = e.sealedIntro ?: return null
        return sealer.open(introKey(e.identityKey), id, sealed)?.let(MessageBody::decode)
    }

    /**
     * localId is 0 unless the row id comes from observe.
     */
    internal fun toModel(e: RequestEntity, localId: Long = 0L) = PendingRequest(
        e.identityKey,
        e.agreementKey,
        e.kemKey,
        e.issuedHour,
        e.introMessageId,
        openIntro(e),
        e.introSentAtMs,
        e.keyVersion,
        e.receivedAt,
        localId,
    )

    /**
     * Rows are decoded and intros opened on io, off the collector's dispatcher.
     */
    fun observe(): Flow<List<PendingRequest>> =
        dao.observeAllWithRowId()
            .map { rows -> rows.map { toModel(it.request, it.localId) } }
            .flowOn(io)

    fun observeBlocked(): Flow<List<BlockedEntity>> = db.blocked().observeAll()

    suspend fun has(identity: String): Boolean = withContext(io) {
        try {
            // A failed lookup reads as no request rather than as an error.
            dao.byIdentity(identity.lowercase()) != null
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            false
        }
    }

    suspend fun byIdentity(identity: String): PendingRequest? = withContext(io) {
        dao.byIdentity(identity.lowercase())?.let { toModel(it) }
    }

    /**
     * The request backing this row id, or null once the row is gone or the
     * lookup fails.
     */
    suspend fun byLocalId(localId: Long): PendingRequest? = withContext(io) {
        try {
            val key = dao.identityOfRow(localId) ?: return@withContext null
            byIdentity(key)
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            null
        }
    }

    /** Remember an inbound knock; other events are ignored. */
    suspend fun onEvent(
        e: CoreEvent,
        isCurrent: () -> Boolean = { true },
    ) {
        val request = e as? CoreEvent.Request ?: return
        upsert(request, System.currentTimeMillis(), isCurrent)
    }

    suspend fun upsert(
        e: CoreEvent.Request,
        nowMs: Long,
        isCurrent: () -> Boolean = { true },
    ): Boolean = withContext(io) {
        try {
            // Any failure, a failed seal included, reports false; cancellation still propagates.
            lock.withLock { upsertLocked(e, nowMs, isCurrent) }
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            false
        }
    }

    private suspend fun upsertLocked(
        e: CoreEvent.Request,
        nowMs: Long,
        isCurrent: () -> Boolean,
    ): Boolean {
        val identity = ContactCard.normalizedKey(e.identity) ?: return false
        // A missing or malformed agreement or KEM key becomes an empty string, which the merge
        // below treats as not yet known.
        val agreement = ContactCard.normalizedKey(e.agreement).orEmpty()
        val kem = ContactCard.normalizedKemHex(e.kem).orEmpty()
        // isCurrent is checked before any reads and again right before the write, so a stale
        // caller writes nothing.
        if (!isCurrent()) return false

        // Blocked first (dropped entirely), then membership, then the tombstone.
        if (db.blocked().byIdentity(identity) != null) return false

        db.contacts().byIdentity(identity)?.takeIf { it.agreementKey.isNotEmpty() }?.let { contact ->
            // A knock from someone already in Contacts is an answer, not a request.
            answerContactKnock(contact, identity, agreement, kem)
            // The knock from a contact with keys is never stored as a request.
            return false
        }

        purgeTombstones(nowMs)
        // A knock that isn't newer than the last exchange replays one that was
        // already answered.
        val tomb = db.tombstones().byIdentity(identity)
        // An equal hour counts as a replay too.
        if (tomb != null && e.issuedHour <= tomb.issuedHour) return false
        // The intro is kept only when its id is message-id hex and its text survives sanitizing.
        // The id and text are stored together or not at all.
        val introText = e.introId
            ?.lowercase()
            ?.takeIf(ContactCard::isMessageIdHex)
            ?.let { id -> e.introText?.let { id to IntroText.sanitize(it) } }
            ?.takeIf { it.second != null }
            ?.let { it.first to it.second!! }

        val existing = dao.byIdentity(identity)
        val updated = if (existing == null) {
            // A new row clamps a negative key version to 0 and records a send time only when an
            // intro is kept.
            RequestEntity(
                identityKey = identity,
                agreementKey = agreement,
                kemKey = kem,
                issuedHour = e.issuedHour,
                introMessageId = introText?.first,
                sealedIntro = introText?.let { sealIntro(identity, it.first, it.second) },
                introSentAtMs = if (introText != null) e.introSentAtMs else 0,
                keyVersion = maxOf(0, e.keyVersion),
                receivedAt = nowMs,
            )
        } else {
            var changed = false
            // Max, not replace: the earliest-started knock keeps the slot.
            var next = if (e.issuedHour > existing.issuedHour) {
                changed = true
                existing.copy(issuedHour = e.issuedHour)
            } else existing.copy(issuedHour = maxOf(existing.issuedHour, e.issuedHour))

            // A stored agreement key is never replaced; the KEM key is only
            // taken alongside a matching agreement key.
            if (next.agreementKey.isEmpty() && agreement.isNotEmpty()) {
                next = next.copy(agreementKey = agreement); changed = true
            }
            if (next.kemKey.isEmpty() && kem.isNotEmpty() && next.agreementKey == agreement) {
                next = next.copy(kemKey = kem); changed = true
            }
            // The key version only rises; a lower incoming version is ignored.
            if (e.keyVersion > next.keyVersion) {
                next = next.copy(keyVersion = e.keyVersion); changed = true
            }
            // Keep the stored intro, but a request that has none yet takes the
            // first one that arrives.
            if (next.sealedIntro == null && introText != null) {
                next = next.copy(
                    introMessageId = introText.first,
                    sealedIntro = sealIntro(identity, introText.first, introText.second),
                    introSentAtMs = e.introSentAtMs,
                ); changed = true
            }
            if (!changed) return false        // replay — keep the original timestamp
            next.copy(receivedAt = nowMs)
        }
        // Checked once more, immediately before the write.
        if (!isCurrent()) return false
        dao.upsert(updated)

        // Past the ceiling, the oldest requests go.
        val excess = dao.count() - MAX_REQUESTS
        // With MAX_REQUESTS at 50 and 53 rows after this write, the excess is 3.
        if (excess > 0) purge.deleteOldestRequests(excess)
        return true
    }

    /**
     * Re-pins a contact's stored keys when they knock again with the same
     * agreement key, then asks for a circuit. Failures are ignored.
     */
    private fun answerContactKnock(contact: ContactEntity, key: String, ak: String, kem: String) {
        val storedAgreement = contact.agreementKey.lowercase()
        // A knock whose agreement key differs from the contact's changes nothing.
        if (storedAgreement.isEmpty() || storedAgreement != ak) return
        try {
            // The contact's stored KEM key wins. The knock's key is used only when none is stored,
            // and an empty one passes as null.
            core.pinPeerKey(key, storedAgreement, contact.kemKey ?: kem.ifEmpty { null })
            core.requestCircuit(key)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /**
     * Throws rather than storing an unsealed intro. upsert's catch turns this into a false result,
     * so the knock is not recorded at all.
     */
    private fun sealIntro(identity: String, id: String, text: String): ByteArray =
        sealer.seal(introKey(identity), id, MessageBody.encode(text))
            ?: error("database key unavailable")

    /**
     * Age out tombstones one hour past the knock lifetime, once no knock older
     * than them can still arrive.
     */
    private suspend fun purgeTombstones(nowMs: Long) {
        // With KNOCK_TTL_HOURS at 72, at hour 1000 the cutoff is 927. A clock early enough to give
        // a cutoff at or below zero purges nothing.
        val cutoff = hour(nowMs) - (KNOCK_TTL_HOURS + 1)
        if (cutoff <= 0) return
        if (db.tombstones().hasBefore(cutoff)) purge.purgeTombstonesBefore(cutoff)
    }

    // ---- consent -------------------------------------------------------

    /**
     * Become contacts with someone who knocked. This is what pins the
     * long-term keys — the knock did not.
     */
    suspend fun accept(
        identity: String,
        name: String?,
        keySource: String = "firstUse",
        agreementOverride: String? = null,
        kemOverride: String? = null,
    ): AcceptResult = withContext(io + NonCancellable) {
        // NonCancellable lets a started acceptance finish its pin, transaction or undo even if the
        // caller is cancelled.
        try {
            lock.withLock {
                acceptLocked(identity, name, keySource, agreementOverride, kemOverride)
            }
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            AcceptResult.Refused("Couldn't save this contact. Try again.")
        }
    }

    private suspend fun acceptLocked(
        identity: String,
        name: String?,
        keySource: String,
        agreementOverride: String?,
        kemOverride: String?,
    ): AcceptResult {
        // One neutral refusal covers a malformed identity, a missing request and an unusable key,
        // so the message does not reveal which.
        val neutral = AcceptResult.Refused("You can accept once they're in touch again.")
        val who = ContactCard.normalizedKey(identity) ?: return neutral

        // Already a contact with keys: just drop any leftover request.
        val current = db.contacts().byIdentity(who)
        // A contact row with an empty agreement key is incomplete. It falls through and is updated
        // below rather than returned.
        current?.takeIf { it.agreementKey.isNotEmpty() }?.let { contact ->
            dao.byIdentity(who)?.let { purge.deleteRequest(who) }
            return AcceptResult.Accepted(contact)
        }

        val req = dao.byIdentity(who) ?: return neutral

        // Without an override the pinned keys are the request's own; with one,
        // the override is validated here as well.
        val agreement = (agreementOverride ?: req.agreementKey)
            .lowercase()
            .takeIf { ContactCard.normalizedKey(it) != null }
            ?: return neutral
        // An override replaces both keys, so a request's KEM key is never paired with an agreement
        // key it did not arrive with.
        val kem = if (agreementOverride != null) {
            ContactCard.normalizedKemHex(kemOverride)
        } else {
            ContactCard.normalizedKemHex(req.kemKey.takeIf { req.agreementKey.lowercase() == agreement })
        }

        val name = ContactCard.sanitizedName(name.orEmpty()).takeIf(String::isNotEmpty)
            ?: return AcceptResult.Refused(
                ContactCard.Problem.MISSING_NAME.message,
                ContactCard.Problem.MISSING_NAME,
            )

        val aliased = AcceptResult.Refused(
            ContactCard.Problem.AGREEMENT_KEY_IN_USE.message,
            ContactCard.Problem.AGREEMENT_KEY_IN_USE,
        )
        // Checked before any state is touched, so a refusal leaves it as it was.
        if (contacts.agreementKeyOwners()[agreement].let { it != null && it != who }) {
            return aliased
        }

        // A block under this key is lifted for the duration and put back if
        // the acceptance fails.
        val lifted = contacts.liftBlock(who)
        // Any other result, success included, continues. Only the listed results restore the block
        // and refuse.
        when (core.pinWithRetry(who, agreement, kem)) {
            PinResult.AGREEMENT_KEY_IN_USE -> {
                contacts.restoreBlock(lifted)
                return aliased
            }
            PinResult.CONFLICT, PinResult.INVALID -> {
                contacts.restoreBlock(lifted)
                return neutral
            }
            else -> Unit
        }
        // A version of 0 leaves the core's stored version alone.
        if (req.keyVersion > 0) core.setPeerKeyVersion(who, req.keyVersion)

        val now = System.currentTimeMillis()
        // The intro becomes the first message in the thread. Opened before the
        // transaction.
        val intro = req.introMessageId?.let { id -> openIntro(req)?.let { id to it } }
        // An existing keyless contact keeps its id and is updated; otherwise a new row with a
        // random UUID is inserted.
        val existing = current
            ?: ContactEntity.new(UUID.randomUUID().toString(), name, who, agreement, now, keySource)
        val next = existing.copy(
            displayName = name,
            agreementKey = agreement,
            kemKey = kem,
            keyVersion = if (req.keyVersion > 0) req.keyVersion else existing.keyVersion,
            keySource = keySource,
        ).normalized()

        try {
            // The contact, the removed request, its tombstone and the intro
            // message are written in one transaction.
            purge.run {
                if (current == null) db.contacts().insert(next) else db.contacts().update(next)
                dao.delete(req.identityKey)
                db.tombstones().upsert(TombstoneEntity(who, req.issuedHour))
                intro?.let { (id, text) -> messages.appendInbound(next.id, id, text, now) }
            }
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            // The pin and the lifted block are undone first. AcceptWriteFailed then lets saveCard
            // tell a failed write from a refusal.
            undoAccept(who, lifted)
            throw AcceptWriteFailed()
        }
        // Marking the intro seen and asking for a circuit happen only after the transaction has
        // committed.
        if (intro != null) {
            core.markMessageSeen(who, intro.first)
        }
        core.requestCircuit(who)
        return AcceptResult.Accepted(next)
    }

    private suspend fun undoAccept(who: String, lifted: BlockedEntity?) {
        // Take the pin back off whether or not it was written, then put the
        // block back.
        try { core.unpinPeerKey(who) } catch (expected: CancellationException) { throw expected } catch (_: Exception) {}
        contacts.restoreBlock(lifted)
    }

    // ---- scanning a code -------------------------------------------------

    override suspend fun check(
        text: String?,
        name: String?,
        sameKeysIsDuplicate: Boolean,
    ): ScanOutcome? = contacts.check(text, name, sameKeysIsDuplicate)

    override suspend fun pasteNotice(card: ContactCard.Validated, source: CardSource): PasteNotice =
        contacts.pasteNotice(card, source)

    /**
     * Name and keep a card someone handed over. A card from someone in the
     * request list accepts that request; changed keys are confirmed first.
     */
    override suspend fun saveCard(
        card: ContactCard.Validated,
        source: CardSource,
        keysWarned: Boolean,
    ): SaveResult = withContext(io + NonCancellable) {
        try {
            lock.withLock {
                // A store that cannot answer must not save.
                val decision = try {
                    contacts.scanDecision(card)
                } catch (expected: CancellationException) {
                    throw expected
                } catch (_: Exception) {
                    return@withLock SaveResult.Failed("Couldn't check this code against your contacts. Try again.")
                }
                // Changed keys need the caller's confirmation first. The caller asks, then calls
                // again with keysWarned set.
                if (decision.needsWarning && !keysWarned) return@withLock SaveResult.KeysChanged

                // Only a card matching a request goes through acceptLocked. The lock is already
                // held here, so the locked variant is called directly.
                if (decision !is ScanDecision.AcceptsRequest) {
                    return@withLock contacts.saveFromCard(card, source)
                }
                val accepted = try {
                    acceptLocked(
                        identity = card.identityKey,
                        name = card.name,
                        keySource = "exchanged",
                        // The card itself, not the request row: the row can have
                        // changed since the scan checked this key.
                        agreementOverride = card.agreementKey,
                        kemOverride = card.kem,
                    )
                } catch (_: AcceptWriteFailed) {
                    AcceptResult.Refused("Couldn't save this contact. Try again.")
                }
                // A refusal that carries a problem is reported as that problem; others fall back
                // to their message.
                when (accepted) {
                    is AcceptResult.Accepted -> contacts.completeAcceptedCard(accepted.contact, card)
                    is AcceptResult.Refused ->
                        accepted.problem?.let { SaveResult.Refused(it) }
                            ?: SaveResult.Failed(accepted.message)
                }
            }
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            SaveResult.Failed("Couldn't save this contact. Try again.")
        }
    }

    /**
     * Ignore a knock and forget its intro, leaving a tombstone.
     *
     * Returns a failure message, or null when done.
     */
    suspend fun delete(identity: String): String? =
        guarded(identity, "Couldn't do that. Try again.") { key -> deleteLocked(key) }

    /** Ignore a knock and block its sender. */
    suspend fun block(identity: String): String? = guarded(identity, "Couldn't do that. Try again.") { key ->
        deleteLocked(key)?.let { return@guarded it }
        // Insert only when absent, so repeated blocks keep the first timestamp.
        if (db.blocked().byIdentity(key) == null) {
            db.blocked().insert(BlockedEntity(key, System.currentTimeMillis()))
        }
        // The core is told to block even when the row already existed.
        core.setPeerBlocked(key, true)
        null
    }

    /** Lift a block; when no block row was stored, the core is unblocked directly. */
    suspend fun unblock(identity: String): String? =
        guarded(identity, "Couldn't unblock. Try again.") { key ->
            if (contacts.liftBlock(key) == null) {
                // A null from liftBlock means no row was stored, but the core may still hold a
                // block, so it is cleared directly.
                core.setPeerBlocked(key, false)
            }
            null
        }

    private suspend fun guarded(
        identity: String,
        failure: String,
        action: suspend (String) -> String?,
    ): String? = withContext(io + NonCancellable) {
        try {
            // Every action runs under the service lock and past cancellation; any exception
            // becomes the given message.
            lock.withLock { action(identity) }
        } catch (expected: CancellationException) {
            throw expected
        } catch (_: Exception) {
            failure
        }
    }

    private suspend fun deleteLocked(who: String): String? {
        // A contact must go through Contacts, not through here.
        val contact = db.contacts().byIdentity(who)
        // A contact with an empty agreement key does not count, so its request can still be
        // deleted.
        if (contact != null && contact.agreementKey.isNotEmpty()) {
            return "They're already a contact."
        }
        if (dao.byIdentity(who) == null) {
            // No request: clear any pin left behind.
            core.unpinPeerKey(who)
            return null
        }
        val request = dao.byIdentity(who) ?: run {
            core.unpinPeerKey(who)
            return null
        }

        // The request goes and its tombstone is written in one transaction.
        val prior = db.tombstones().byIdentity(who)?.issuedHour ?: 0L
        // The tombstone hour never moves backward: with 410 stored and a request at 400, 410
        // stays.
        purge.run { tombstoneAndDelete(who, prior, request) }
        core.unpinPeerKey(who)
        return null
    }

    companion object {
        const val KNOCK_TTL_HOURS = 72L
        /** The most requests kept; past it the oldest are dropped on write. */
        const val MAX_REQUESTS = 50

        /**
         * Whole hours since the epoch, with negative times clamped to hour 0. For example,
         * 7_200_000 ms gives hour 2 and 7_199_999 gives hour 1.
         */
        fun hour(nowMs: Long) = maxOf(0L, nowMs) / 3_600_000L

        /**
         * Each sender's intro is sealed under a key name of its own.
         */
        private fun introKey(identity: String) = "request:$identity"
    }
}
