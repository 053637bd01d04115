package net.peltetec.client.service

import net.peltetec.client.model.ContactCard

/**
 * The outcome of re-reading a contact's code.
 *
 * [Warn.card] embeds a [ContactCard.Validated]; [Warn]'s `toString()` is redacted so the card
 * is never printed through it.
 */
sealed interface RescanStep {
    /**
     * Their code parsed, but the keys differ from what is pinned. [card] is the validated card.
     */
    data class Warn(val card: ContactCard.Validated) : RescanStep {
        /**
         * A data class would print the card in its generated toString; this fixed string keeps the
         * card out of logs and string templates.
         */
        override fun toString(): String = "Warn(redacted)"
    }

    /** Their keys were replaced. */
    data object Saved : RescanStep

    /** Generic failure with user-facing [text]. */
    data class Error(val text: String) : RescanStep
}
