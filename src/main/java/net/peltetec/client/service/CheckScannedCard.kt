/*
 * Turns scanned QR text into a ScanOutcome. The text is accepted, parsed, checked against the
 * owners of known agreement keys, and then classed by scanDecision. Null means the text or card
 * was unusable, and failed lookups give CouldntCheck.
 */
package net.peltetec.client.service

import java.util.concurrent.CancellationException
import net.peltetec.client.model.CardCheck
import net.peltetec.client.model.ContactCard
import net.peltetec.client.util.QrInput

/** The scan pipeline up to the decision. */
internal suspend fun ContactService.checkScannedCard(text: String?, name: String?, sameKeysIsDuplicate: Boolean): ScanOutcome? {
    val scanned = QrInput.accept(text) ?: return null
    val raw = ContactCard.parse(scanned) ?: return null
    val owners = try {
        agreementKeyOwners()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return ScanOutcome.CouldntCheck
    }
    val card = when (val checked = ContactCard.validate(
        raw = raw,
        name = name,
        existingIdentityKeys = emptyList(),
        existingAgreementKeys = owners,
        verifyBundle = core::verifyCardBundle,
        verifyDevice = core::verifyDeviceKeyBinding,
    )) {
        is CardCheck.Refused -> return ScanOutcome.Refused(checked.problem.message)
        is CardCheck.Ok -> checked.card
    }
    val decision = try {
        scanDecision(card)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return ScanOutcome.CouldntCheck
    }
    return when {
        // This is checked before needsWarning, so with sameKeysIsDuplicate set, a SameKeys
        // decision gives Duplicate even if it also needs a warning.
        decision is ScanDecision.SameKeys && sameKeysIsDuplicate -> ScanOutcome.Duplicate
        decision.needsWarning -> ScanOutcome.Warn(card)
        else -> ScanOutcome.Save(card)
    }
}
