package net.peltetec.client.ui.contacts

import net.peltetec.client.service.CardSource

/**
 * Card text and keys before verification, plus the [CardSource] it came from.
 * [toString] redacts the raw card text.
 */
internal class FilledCard(val text: String, val source: CardSource, val identityKey: String, val agreementKey: String) {
    /**
     * Fixed text so string templates and logging never print the card text or keys.
     */
    override fun toString(): String = "FilledCard(redacted)"
}
