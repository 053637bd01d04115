package net.peltetec.client.model

/** The result of checking a contact card: accepted, or refused with the problem found. */
sealed interface CardCheck {
    /**
     * Only Ok holds a validated card; Refused carries only the problem, never a card.
     */
    data class Ok(val card: ContactCard.Validated) : CardCheck
    data class Refused(val problem: ContactCard.Problem) : CardCheck
}
