package net.peltetec.client.service

import net.peltetec.client.model.ContactCard

/**
 * Where a scanned contact card goes next.
 */
sealed interface ScanOutcome {
    /** Message to show for this outcome, or null when the card can go ahead. */
    val error: String?
        get() = when (this) {
            // Reuses ContactCard's duplicate problem text so both places show the same wording.
            Duplicate -> ContactCard.Problem.DUPLICATE.message
            // A failed read is not a refusal: the card may be fine, so this asks for a retry.
            CouldntCheck -> "Couldn't check this code against your contacts. Try again."
            is Refused -> text
            is Save, is Warn -> null
        }

    /** Ready to save. */
    data class Save(val card: ContactCard.Validated) : ScanOutcome

    /** Saveable, but with warnings to show first. */
    data class Warn(val card: ContactCard.Validated) : ScanOutcome

    /** Already a contact. */
    data object Duplicate : ScanOutcome

    /** The contact list could not be read to check the code. */
    data object CouldntCheck : ScanOutcome

    /** Refused, with the reason to show. */
    data class Refused(val text: String) : ScanOutcome
}
