package net.peltetec.client.service

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.PinResult
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.db.BlockedDao
import net.peltetec.client.model.db.BlockedEntity
import net.peltetec.client.model.db.ContactDao
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.storage.Purge

/**
 * The contact layer: contact persistence and the peer-key pins in the core that follow it.
 *
 * @param purge cleans up through the core's storage when a block is lifted.
 */
class ContactService(
    private val db: PelteTecDatabase,
    internal val core: CoreApi,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val purge: Purge = Purge(db),
) {
    internal val dao: ContactDao = db.contacts()
    internal val blocked: BlockedDao = db.blocked()

    fun observeAll(): Flow<List<ContactEntity>> = dao.observeAll()
    fun observe(id: String): Flow<ContactEntity?> = dao.observe(id)

    /** Lookup by identity key, case-insensitive. */
    suspend fun byIdentity(identity: String): ContactEntity? =
        withContext(io) { dao.byIdentity(identity.lowercase()) }

    suspend fun byId(id: String): ContactEntity? = withContext(io) { dao.byId(id) }

    suspend fun update(contact: ContactEntity) = withContext(io) { dao.update(contact.normalized()) }

    suspend fun touch(id: String, at: Long) = withContext(io) { dao.touch(id, at) }

    suspend fun setMuted(id: String, muted: Boolean) = withContext(io) { dao.setMuted(id, muted) }

    /** Marks a key mismatch on the contact for [identity]; false when there is no such contact or no row changed. */
    suspend fun markMismatch(identity: String, at: Long): Boolean = withContext(io) {
        val row = existingFor(identity) ?: return@withContext false
        // Passes the row's current identity key, so the update matches only while that key is
        // unchanged.
        dao.markMismatch(row.id, row.identityKey, at) > 0
    }

    /**
     * Records a fingerprint comparison for the contact [id] with the compared keys; [seenMismatch]
     * is passed through to the row.
     */
    suspend fun markCompared(
        id: String, at: Long, identity: String,
        agreement: String, seenMismatch: Long?,
    ): Boolean = withContext(io) {
        dao.markCompared(
            id, at, identity.lowercase(), agreement.lowercase(), seenMismatch,
        ) > 0
    }

    /** Records a peer's KEM key for [identity]. */
    suspend fun learnKem(identity: String, kem: String?): Boolean =
        withContext(io) { learnKemBody(kem, identity) }

    /**
     * Moves the contact for [old] to the rotated identity [new] with its new keys. [beforeMove] runs
     * in the same transaction before the row is updated. Returns null when there is no contact for
     * [old], or when [new] already belongs to a contact or a request; the stored pins are then restored.
     */
    suspend fun applyPeerRotation(
        old: String,
        new: String,
        agreement: String,
        kem: String?,
        version: Int,
        beforeMove: suspend (String) -> Unit = {},
    ): ContactEntity? = withContext(io + NonCancellable) {
        // Runs a cleanup step, ignoring its failure so the original error is the one rethrown.
        fun step(block: () -> Unit) {
            // Cancellation is still rethrown, so only ordinary failures are ignored.
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }

        // Runs under NonCancellable, so a cancelled caller cannot skip the rollback below once the
        // core pins have changed.
        val row = existingFor(old) ?: return@withContext null
        val ik = new.lowercase()
        val occupant = existingFor(ik)
        val requested = db.requests().byIdentity(ik) != null
        // The new identity is already taken by a contact or a pending request. The rotation is
        // refused and the core pins go back to what the old row holds.
        if (occupant != null || requested) {
            // Drop the pin on the taken identity when it belongs to a request or a keyless placeholder.
            if (requested || occupant?.agreementKey?.isEmpty() == true) {
                core.unpinPeerKey(ik)
            }
            repinStored(row)
            return@withContext null
        }
        val updated = row.copy(
            identityKey = ik, agreementKey = agreement.lowercase(),
            kemKey = ContactCard.normalizedKemHex(kem), keyVersion = version,
            keyMismatchAt = null,
        ).normalized()
        // The core pins are not part of the Room transaction, so a rollback of the row leaves them
        // changed. The catch block below undoes them by hand.
        try {
            db.withTransaction {
                core.pinPeerKey(updated.identityKey, updated.agreementKey, updated.kemKey)
                // A negative stored version is pinned as 0, for example -1 becomes 0.
                core.setPeerKeyVersion(updated.identityKey, updated.keyVersion.coerceAtLeast(0))
                // Receives the contact's id, which the move keeps, before the row is moved.
                moveAfterRotation(beforeMove, row, updated)
            }
        } catch (error: Exception) {
            // Undo the new pin and restore the stored one before rethrowing.
            step { core.unpinPeerKey(ik) }
            step { repinStored(row) }
            throw error
        }
        updated
    }

    internal fun repinStored(c: ContactEntity) {
        // A placeholder without an agreement key has no pin to restore.
        if (c.agreementKey.isEmpty()) return
        val ik = c.identityKey.lowercase(); val ak = c.agreementKey.lowercase()
        core.pinPeerKey(ik, ak, c.kemKey)
        core.setPeerKeyVersion(ik, c.keyVersion.coerceAtLeast(0))
        // The result of pinDeviceKey is ignored here, so a refused device key does not stop the
        // restore.
        c.devicePin()?.let { core.pinDeviceKey(ik, it.dk, it.hardware, it.dks) }
    }

    internal suspend fun existingFor(identity: String): ContactEntity? =
        dao.byIdentity(identity.lowercase())

    /** Identity keys of contacts whose keys were exchanged. */
    suspend fun blockingIdentityKeys(): List<String> = withContext(io) {
        dao.all().filter { it.agreementKey.isNotEmpty() && it.keySource == "exchanged" }
            .map { it.identityKey }
    }

    /** Agreement key -> identity key, for every contact with an agreement key. */
    suspend fun agreementKeyOwners(): Map<String, String> = withContext(io) {
        // If two contacts share an agreement key, associate keeps the later one.
        dao.all().filter { it.agreementKey.isNotEmpty() }.associate {
            it.agreementKey.lowercase() to it.identityKey.lowercase()
        }
    }

    /**
     * The pins of every contact with an agreement key, except identities in [rotatingAway],
     * and the blocked identity keys.
     */
    suspend fun pinSnapshot(rotatingAway: Set<String> = emptySet()): PinSnapshot =
        withContext(io) {
            val pins = dao.all()
                .filter {
                    // Identities are lowercased before the check, so [rotatingAway] must hold
                    // lowercase keys to match.
                    it.agreementKey.isNotEmpty() &&
                        it.identityKey.lowercase() !in rotatingAway
                }
                .map {
                    PinEntry(
                        it.identityKey.lowercase(),
                        it.agreementKey.lowercase(),
                        ContactCard.normalizedKemHex(it.kemKey),
                        it.keyVersion,
                        it.devicePin(),
                    )
                }
            val blockedIdentities = blocked.all().map { it.identityKey }
            PinSnapshot(pins, blockedIdentities)
        }

    /**
     * Marks the contact for [identity] as established. Null when there is no such contact
     * or it was already established.
     */
    suspend fun markEstablished(identity: String) = withContext(io) {
        val row = existingFor(identity) ?: return@withContext null
        // A contact becomes established only once. Later calls return null without writing.
        if (row.everEstablished) return@withContext null
        dao.markEstablished(row.id)
    }

    /** Lifts a block. Returns the removed row, or null when [identity] was not blocked. */
    suspend fun liftBlock(identity: String): BlockedEntity? = withContext(io) {
        val row = blocked.byIdentity(identity) ?: return@withContext null
        // The purge runs before the core unblock. If the purge throws, the core still treats the
        // peer as blocked.
        purge.unblock(identity)
        core.setPeerBlocked(identity, false)
        row
    }

    /** Restores a block from a previously lifted row. */
    suspend fun restoreBlock(row: BlockedEntity?) = withContext(io) {
        restoreBlockBody(row)
    }

    /** Reads the outcome of [text] without saving. */
    suspend fun check(text: String?, name: String? = null, sameKeysIsDuplicate: Boolean = true): ScanOutcome? =
        withContext(io) { checkScannedCard(text, name, sameKeysIsDuplicate) }

    /** What saving [card] would do, read without writing. */
    suspend fun scanDecision(card: ContactCard.Validated): ScanDecision = withContext(io) {
        val existing = existingFor(card.identityKey)
        // A pending request takes precedence over Add or UpgradesPlaceholder when there is no
        // keyed contact. The flag is true only when the request has a key that differs from the
        // card's.
        if (existing == null || existing.agreementKey.isEmpty()) {
            db.requests().byIdentity(card.identityKey.lowercase())?.let { req ->
                return@withContext ScanDecision.AcceptsRequest(
                    req.agreementKey.lowercase().isNotEmpty() &&
                        req.agreementKey.lowercase() != card.agreementKey.lowercase(),
                )
            }
        }
        if (existing == null) return@withContext ScanDecision.Add
        val stored = existing.agreementKey.lowercase()
        if (stored.isEmpty()) return@withContext ScanDecision.UpgradesPlaceholder(existing.id)
        if (stored != card.agreementKey) return@withContext ScanDecision.KeysDiffer(existing.id)
        // A stored KEM of null does not count as a difference here. It is handled below as
        // NewKemKey.
        if (existing.kemKey?.lowercase()?.let { it != card.kem } == true) {
            return@withContext ScanDecision.KeysDiffer(existing.id)
        }
        when {
            // Order matters: a non-exchanged source wins over a recorded mismatch, which wins over
            // device and KEM changes.
            existing.keySource != "exchanged" ->
                ScanDecision.UpgradesPlaceholder(existing.id)
            existing.keyMismatchAt != null -> ScanDecision.ConfirmsKeys(existing.id)
            card.deviceKey != null && card.deviceKey != existing.devicePin() ->
                ScanDecision.NewDeviceKey(existing.id)
            existing.kemKey == null -> ScanDecision.NewKemKey(existing.id)
            else -> ScanDecision.SameKeys(existing.id)
        }
    }

    /** The notice for a pasted [card] of a keyed contact whose device key differs from the stored one. */
    suspend fun pasteNotice(card: ContactCard.Validated, source: CardSource): PasteNotice = withContext(io) {
        val existing = existingFor(card.identityKey)
        val keyed = existing?.agreementKey?.isNotEmpty() == true
        if (source != CardSource.PASTE || !keyed || card.deviceKey == null ||
            card.deviceKey == existing?.devicePin()) PasteNotice.NONE else
            if (scanDecision(card) is ScanDecision.NewDeviceKey) PasteNotice.EXPLAIN_ONLY
            else PasteNotice.SAVE_AND_EXPLAIN
    }

    /**
     * Adds a contact from a parsed friend card, or upgrades the existing identity-hash-only
     * placeholder.
     */
    suspend fun saveFromCard(card: ContactCard.Validated, source: CardSource): SaveResult = withContext(io + NonCancellable) { saveFromCardBody(card, source) }

    /** Completes saving [card] onto the accepted [contact]. */
    internal suspend fun completeAcceptedCard(
        contact: ContactEntity,
        card: ContactCard.Validated,
    ): SaveResult = withContext(io + NonCancellable) {
        completeAcceptedCardBody(contact, card)
    }

    internal suspend fun writeCard(read: ContactEntity, updated: ContactEntity) {
        // Keeps a keyMismatchAt that changed since [read] was loaded instead of overwriting it.
        db.withTransaction {
            // Re-reads the row inside the transaction. If read had keyMismatchAt null and the row
            // now holds 1700, then 1700 is kept. A deleted row leaves updated unchanged.
            val base = read.id
                .let { dao.byId(it) }
                ?.keyMismatchAt
                ?.takeIf { it != read.keyMismatchAt }
                ?.let { updated.copy(keyMismatchAt = it) } ?: updated
            dao.update(base)
        }
    }

    internal fun pinDevice(ik: String, wanted: DevicePin?, stored: DevicePin?): DevicePin? {
        // Without a wanted pin the core is not called and null is returned.
        wanted ?: return null
        val code = core.pinDeviceKey(ik, wanted.dk, wanted.hardware, wanted.dks)
        // 0 or UNINITIALIZED accepts the wanted pin. INVALID for a pin that differs from the
        // stored one throws. Any other result falls back to the stored pin.
        if (code == 0 || code == PinResult.UNINITIALIZED.code) return wanted
        if (code == PinResult.INVALID.code && wanted != stored) throw DeviceKeyRefused()
        return stored
    }

}

/** Copy of the contact with its identity and agreement keys lowercased. */
fun ContactEntity.normalized(): ContactEntity = copy(
    identityKey = identityKey.lowercase(),
    agreementKey = agreementKey.lowercase(),
)

/** Device pin built from the stored device-key fields, or null if any of them is missing. */
fun ContactEntity.devicePin(): DevicePin? {
    val k = deviceKey ?: return null
    val s = deviceKeySignature ?: return null
    val hw = deviceKeyHardware ?: return null
    // DevicePin takes the hardware flag second, so the signature is passed last, out of field
    // order.
    return DevicePin(k, hw, s)
}
