package net.peltetec.client.service

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.SafetyMarkResult
import net.peltetec.client.core.SafetyScanResult
import net.peltetec.client.service.storage.SettingsStore

/**
 * Compare safety numbers with a contact.
 *
 * The number is computed and compared in the core from the contact's identity key and our own
 * identity and agreement keys. This class reads state and forwards.
 */
class SafetyNumbers(
    private val core: CoreApi,
    private val contactsOf: () -> ContactService,
    private val settings: SettingsStore,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Each access calls contactsOf(), so the contact service is looked up on every use rather than
    // held from construction.
    private val contacts get() = contactsOf()

    /**
     * Own identity and agreement keys, read fresh each comparison. Each key is read from the core
     * with the cached [SettingsStore] copy as fallback; null if either is unavailable.
     */
    private fun mine(): Pair<String, String>? {
        // The core's key wins and the settings copy is used only when the core returns null. The
        // two keys are resolved separately, so they may come from different sources.
        val identity = core.identityPubkey() ?: settings.ownIdentityKey ?: return null
        val agreement = core.agreementPubkey() ?: settings.ownAgreementKey ?: return null
        return identity to agreement
    }

    /** The current safety number for [contactId], or null if it cannot be shown right now. */
    suspend fun number(contactId: String): String? = withContext(io) {
        val contact = contacts.byId(contactId) ?: return@withContext null
        val (mineIdentity, mineAgreement) = mine() ?: return@withContext null
        // The same lowercasing is used in number, compareScanned and markCompared, so the core
        // gets the identity key in one form whatever case is stored.
        core.safetyNumber(contact.identityKey.lowercase(), mineIdentity, mineAgreement)
    }

    /**
     * Compare a scanned QR to the current safety number. Returns [SafetyScanResult.NO_PIN] for an
     * unknown contact and [SafetyScanResult.UNINITIALIZED] when our own keys are unavailable;
     * otherwise the core's verdict.
     */
    suspend fun compareScanned(contactId: String, scanned: String): SafetyScanResult = withContext(io) {
        val contact = contacts.byId(contactId) ?: return@withContext SafetyScanResult.NO_PIN
        val (mineIdentity, mineAgreement) = mine() ?: return@withContext SafetyScanResult.UNINITIALIZED
        core.compareSafetyNumberQr(contact.identityKey.lowercase(), mineIdentity, mineAgreement, scanned)
    }

    /**
     * Record that [digits] (the safety number this screen displayed and the user just compared)
     * reads identically on both devices.
     *
     * The core checks the digits against the displayed keys; on success the contact service records
     * the comparison only if the displayed keys and [ContactEntity.keyMismatchAt] still match, and a
     * refusal is reported as [SafetyMarkResult.CHANGED].
     *
     * The work runs under [NonCancellable] so the save is not dropped mid-write.
     */
    suspend fun markCompared(contactId: String, digits: String): SafetyMark = withContext(io + NonCancellable) {
        val contact = contacts.byId(contactId) ?: return@withContext SafetyMark(
            SafetyMarkResult.NO_PIN,
            "pelteTec has no saved keys for this contact yet. Scan their code first.",
        )
        // Whether the displayed keys had drifted; reported afterwards with an accepted mark.
        val driftedAtDisplay = contact.keyMismatchAt != null
        val (mineIdentity, mineAgreement) = mine()
            ?: return@withContext SafetyMark(SafetyMarkResult.INVALID, "Couldn't check the number right now. Try again in a moment.")
        // A null verdict from the core becomes INVALID, so a missing answer never counts as OK.
        when (val result = core.markSafetyNumberCompared(contact.identityKey.lowercase(), mineIdentity, mineAgreement, digits)
            ?: SafetyMarkResult.INVALID) {
            // The keys and mismatch stamp passed on are the ones read at the start of this call,
            // which must match what was displayed.
            SafetyMarkResult.OK -> try {
                // The write is conditional on the displayed keys and mismatch stamp; false means it was refused.
                val marked = contacts.markCompared(contact.id, now(), contact.identityKey, contact.agreementKey, contact.keyMismatchAt)
                if (marked) {
                    // markedOverMismatch reflects the stamp read before the write, not any state
                    // after it.
                    SafetyMark(result, null, markedOverMismatch = driftedAtDisplay)
                } else {
                    SafetyMark(
                        SafetyMarkResult.CHANGED,
                        "Their keys changed since this number was shown. Check the new number.",
                    )
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown before the broad catch so it is not reported as a
                // generic save error.
                throw c
            } catch (e: Exception) {
                // The result stays OK here, so errorText is the only sign that the save failed.
                SafetyMark(result, "Couldn't do that. Try again.")
            }
            SafetyMarkResult.CHANGED -> SafetyMark(
                result,
                "Their keys changed since this number was shown. Check the new number.",
            )
            SafetyMarkResult.NO_PIN -> SafetyMark(
                result,
                "pelteTec has no saved keys for this contact yet. Scan their code first.",
            )
            SafetyMarkResult.INVALID, SafetyMarkResult.UNINITIALIZED -> SafetyMark(
                result,
                "Couldn't check the number right now. Try again in a moment.",
            )
        }
    }
}
