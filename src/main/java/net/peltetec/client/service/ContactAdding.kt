package net.peltetec.client.service

import net.peltetec.client.model.ContactCard

/**
 * Contact intake: checking a contact card given as text, the notice for a pasted
 * card and saving a validated card.
 */
interface ContactAdding {
    /**
     * Checks [text] as a contact card and returns the [ScanOutcome].
     */
    suspend fun check(
        text: String?,
        name: String? = null,
        sameKeysIsDuplicate: Boolean = true,
    ): ScanOutcome?

    /**
     * Notice shown for a pasted card.
     */
    suspend fun pasteNotice(card: ContactCard.Validated, source: CardSource): PasteNotice

    /**
     * Saves the card and returns the [SaveResult].
     */
    suspend fun saveCard(
        card: ContactCard.Validated,
        source: CardSource,
        keysWarned: Boolean = false,
    ): SaveResult
}
