package net.peltetec.client.ui.contacts

import net.peltetec.client.model.ContactCard
import net.peltetec.client.service.CardSource

/**
 * A validated card waiting to be added. [source] records where it came from; [keysWarned]
 * marks a card whose keys raised a warning.
 */
internal class PendingCard(
    val card: ContactCard.Validated,
    val source: CardSource,
    val keysWarned: Boolean = false,
)
