/*
 * Runs the own identity rotation as a fixed order of steps, so that a crash at any point leaves
 * state that launch recovery can sort out. `rotate` stores the seed in the vault before it writes
 * the pending record, announces, and then calls `promote`. `promote` installs the seed, runs the
 * callback, commits the store and only then deletes the pending seed. At launch, `resumeAction`
 * maps the pair of record state and seed state to one action. `owedAfterResume` is the check that
 * callers use to see whether a promotion is still owed.
 */
package net.peltetec.client.service

import java.util.concurrent.CancellationException

import net.peltetec.client.core.CoreApi
import net.peltetec.client.service.keys.RotationSeedVault
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * The own identity rotation behind one monitor: `core` prepares the material, the new seed is kept
 * in the [RotationSeedVault] while the rotation is pending, the rotation is announced and then
 * promoted. Launch recovery finishes or discards a pending rotation a crash left behind.
 */
class OwnKeyRotation(
    private val core: CoreApi,
    private val store: OwnRotationStore,
    private val vault: RotationSeedVault,
    private val promotion: (newIdentity: String, newAgreement: String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** Whether a pending wipe owns the rotation state; while it does, the rotation stays owed. */
    private val wipeOwed: () -> Boolean = { false },
) : OwnRotation {

    // Serialises `rotate` and `resumeAtLaunch`, and `promote` only runs inside one of them.
    // `owedAfterResume` reads the store outside it, except for its call to `resumeAtLaunch`.
    private val lock = Any()

    override val identityVersion: Int get() = store.identityVersion

    // True from `markAnnouncing` onwards, for as long as the store still reports announcing.
    override val rotationOwed: Boolean get() = store.announcing

    /**
     * Prepare → store seed → record → announce → promote. [pinned] is handed to the pending record.
     */
    fun rotate(pinned: List<String>): RotationResult = synchronized(lock) {
        // One clock read serves both `canRotate` and `beginPending`, so both see the same time.
        val now = clock()
        // Returns before any call to `core`, so no material is prepared when rotating too soon.
        if (!store.canRotate(now)) return RotationResult.NotRotated(RotationFailure.TOO_SOON)
        val plan = core.prepareRotation() ?: return refused()
        val seed = core.takeRotationSeed() ?: return refused()
        try {
            // The seed is written before the record. Recovery therefore treats a record without a
            // seed as something to discard, and a seed without a record as a stray.
            vault.storePendingRotationSeed(seed)
        } catch (e: CancellationException) {
            // Cancellation is rethrown without cleanup, but the `finally` still wipes the seed.
            throw e
        } catch (e: Throwable) {
            // The seed may have been partly stored; drop it.
            vault.deletePendingRotationSeed()
            return notSaved()
        } finally {
            // Wipes the caller's copy on every path, success included, since the vault holds it
            // from here on.
            seed.fill(0)
        }
        // Record the pending rotation before it is announced.
        if (!store.beginPending(plan, pinned, now) || !store.markAnnouncing()) {
            vault.deletePendingRotationSeed()
            store.clearPending()
            return notSaved()
        }
        // The return value is not checked, and from here the rotation is never rolled back.
        core.announceRotation(plan.links)
        // The announcement is out; a promotion that fails here is left to [resumeAtLaunch].
        return if (promote()) RotationResult.Rotated else {
            RLog.w(LogEvent.OWN_ROTATION_PROMOTION_OWED)
            RotationResult.Finishing
        }
    }

    /**
     * Launch-time recovery of a pending rotation. Held under the monitor so it cannot interleave
     * with a [rotate]. For the caller's gate decision use [owedAfterResume], not this.
     */
    fun resumeAtLaunch(): Boolean = synchronized(lock) {
        // For example, an announcing record with a PRESENT seed gives PROMOTE, and `promote()`
        // decides the return value.
        when (resumeAction(store.pending(), seedState())) {
            ResumeAction.NOTHING -> false
            // The record and the seed are both left exactly as they are.
            ResumeAction.RETRY_LATER -> false
            // A seed with no record: never adopt it, just drop it.
            ResumeAction.DROP_STRAY -> {
                // A failed delete is only logged; the next launch will see the same stray and try
                // again.
                if (!vault.deletePendingRotationSeed()) RLog.w(LogEvent.OWN_ROTATION_CLEANUP_INCOMPLETE)
                false
            }
            ResumeAction.DISCARD -> {
                // Drop the record only once the seed is gone.
                if (vault.deletePendingRotationSeed() && store.clearPending()) {
                    RLog.i(LogEvent.OWN_ROTATION_DISCARDED)
                } else {
                    RLog.w(LogEvent.OWN_ROTATION_CLEANUP_INCOMPLETE)
                }
                false
            }
            // True only when the whole promotion committed; every other branch returns false.
            ResumeAction.PROMOTE -> promote()
        }
    }

    /**
     * Whether an own-rotation promotion is still owed once launch recovery has run. An owed wipe
     * always counts as owed; otherwise an announcing rotation is resumed first.
     */
    fun owedAfterResume(): Boolean {
        // An owed wipe short-circuits, so no resume runs while the wipe owns the state.
        if (wipeOwed()) return true
        // The return value is ignored, and the answer is read back from `store.announcing`. The
        // store's state after the attempt decides the result.
        if (store.announcing) resumeAtLaunch()
        return store.announcing
    }

    /**
     * A circuit was established with [peer] whose reply carried [connectedVersion]. The peer is
     * marked reached only when that version matches the current identity version.
     */
    fun circuitEstablished(peer: String, connectedVersion: Int?) {
        // A null version never marks the peer. A reply with version 3 while the store is at 4 is
        // ignored too.
        if (connectedVersion != null && connectedVersion == store.identityVersion) store.markReached(peer)
    }

    // Missing and Unavailable both become UNREADABLE, unlike Absent, which means the seed is gone.
    private fun seedState(): SeedState = when (val seed = vault.loadPendingRotationSeed()) {
        is SecretLoad.Present -> {
            // Only presence matters here; the copy is wiped, never passed on.
            seed.bytes.fill(0)
            SeedState.PRESENT
        }
        SecretLoad.Absent -> SeedState.ABSENT
        SecretLoad.Missing, SecretLoad.Unavailable -> SeedState.UNREADABLE
    }

    /**
     * Promotes the pending rotation: installs the pending seed, hands the new keys to [promotion],
     * then commits the store and drops the pending seed.
     */
    private fun promote(): Boolean {
        // Without a readable record it returns false before touching the vault.
        val rotation = (store.pending() as? PendingRead.Record)?.rotation ?: return false
        // One read, wiped in the `finally` on every path.
        val seed = (vault.loadPendingRotationSeed() as? SecretLoad.Present)?.bytes ?: return false
        try {
            // If this fails, the record and the pending seed stay in place, so a later
            // `resumeAtLaunch` can retry.
            vault.replaceSeed(seed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return false
        } finally {
            seed.fill(0)
        }
        try {
            // By this point the seed has already been replaced. If the callback throws, the record
            // and pending seed remain and recovery can run `promote` again.
            promotion(rotation.newIdentity, rotation.newAgreement)
        } catch (e: CancellationException) { throw e } catch (e: Throwable) {
            return false
        }
        // The store commits before the pending seed is deleted, so a failed commit still has its
        // seed.
        if (!store.promote()) return false
        // A failed delete does not undo the promotion. If the record is gone on a later launch,
        // `resumeAction` treats the leftover seed as a stray to drop.
        if (!vault.deletePendingRotationSeed()) RLog.w(LogEvent.OWN_ROTATION_CLEANUP_INCOMPLETE)
        RLog.i(LogEvent.OWN_ROTATION_PROMOTED)
        return true
    }

    // Covers both a null plan and a null seed from `core`.
    private fun refused(): RotationResult {
        RLog.w(LogEvent.OWN_ROTATION_REFUSED)
        return RotationResult.NotRotated(RotationFailure.REFUSED)
    }

    // Shared by a failed vault write and a failed record write, after their cleanup has run.
    private fun notSaved(): RotationResult {
        RLog.w(LogEvent.OWN_ROTATION_NOT_SAVED)
        return RotationResult.NotRotated(RotationFailure.PENDING_SAVE_FAILED)
    }

    // The three outcomes of one seed read, which only `resumeAction` consumes.
    enum class SeedState { PRESENT, ABSENT, UNREADABLE }

    enum class ResumeAction { NOTHING, DROP_STRAY, DISCARD, PROMOTE, RETRY_LATER }

    // `resumeAction` reads no fields, so every pair of record and seed state can be checked
    // without a vault or a store. For example, a record that is not announcing with a PRESENT seed
    // gives DISCARD, since that rotation was never announced.
    companion object {
        /**
         * The full recovery decision from the pending record and the seed state, kept pure.
         */
        fun resumeAction(pending: PendingRead, seed: SeedState): ResumeAction = when (pending) {
            // No record: a present seed is a stray to drop.
            PendingRead.None -> if (seed == SeedState.PRESENT) ResumeAction.DROP_STRAY else ResumeAction.NOTHING
            // The record could not be read; try again on a later launch.
            PendingRead.Unreadable -> ResumeAction.RETRY_LATER
            is PendingRead.Record -> when (seed) {
                // The seed is gone: nothing left to promote.
                SeedState.ABSENT -> ResumeAction.DISCARD
                // The seed could not be read: an announced rotation waits, an unannounced one is discarded.
                SeedState.UNREADABLE -> if (pending.rotation.announcing) ResumeAction.RETRY_LATER else ResumeAction.DISCARD
                // The seed is present: an announced rotation is promoted, an unannounced one is discarded.
                SeedState.PRESENT -> if (pending.rotation.announcing) ResumeAction.PROMOTE else ResumeAction.DISCARD
            }
        }
    }
}
