/*
 * Checks a rescanned code for an existing contact and saves it, with an optional warning step in
 * between. scanned takes the card from a Save or Warn outcome of ContactAdding.check and rejects
 * any card whose key differs. It then either returns Warn or calls save directly, and save maps
 * each SaveResult to a RescanStep.
 */
package net.peltetec.client.service

import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.db.ContactEntity

/**
 * Rescans the code of a known contact.
 *
 * [scanned] checks the scanned text and that it carries the same identity key as [ContactEntity];
 * [save] stores the checked card.
 */
class ContactRescan(private val addingOf: () -> ContactAdding) {
    /**
     * addingOf is called on every access, so each use reads the current instance.
     */
    private val adding: ContactAdding get() = addingOf()

    suspend fun scanned(contact: ContactEntity, text: String): RescanStep {
        val outcome = adding.check(text, contact.displayName, false)
            ?: return RescanStep.Error("Invalid QR code format")
        val card = when (outcome) {
            is ScanOutcome.Save -> outcome.card
            is ScanOutcome.Warn -> outcome.card
            else -> return RescanStep.Error(
                outcome.error ?: "Couldn't check this code against your contacts. Try again.",
            )
        }
        // Both keys are lowercased, so keys differing only in letter case count as the same
        // contact.
        if (card.identityKey.lowercase() != contact.identityKey.lowercase()) {
            return RescanStep.Error("This code belongs to someone else, not this contact.")
        }
        // Only a Save outcome goes straight to saving, and then with keysWarned false.
        return if (outcome is ScanOutcome.Warn) RescanStep.Warn(card) else save(card, keysWarned = false)
    }

    suspend fun save(card: ContactCard.Validated, keysWarned: Boolean): RescanStep =
        when (val r = adding.saveCard(card, CardSource.SCAN, keysWarned)) {
            is SaveResult.Saved -> RescanStep.Saved
            // KeysChanged returns Warn with the same card, so a later save can pass keysWarned as
            // true.
            SaveResult.KeysChanged -> RescanStep.Warn(card)
            is SaveResult.Refused -> RescanStep.Error(r.problem.message)
            is SaveResult.Failed -> RescanStep.Error(r.message)
        }
}
