package net.peltetec.client.service

import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.db.ContactEntity

/**
 * Outcome of accepting a contact request: the stored contact, or a refusal with its message and an
 * optional card problem.
 */
sealed interface AcceptResult {
    data class Accepted(val contact: ContactEntity) : AcceptResult

    /**
     * problem defaults to null for refusals that have no card problem behind them.
     */
    data class Refused(
        val message: String,
        val problem: ContactCard.Problem? = null,
    ) : AcceptResult
}
