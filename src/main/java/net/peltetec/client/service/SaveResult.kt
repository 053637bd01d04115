/*
 * Models each outcome of saving a contact as one case of a sealed type, so a `when` over it can
 * cover all cases without an else branch.
 */
package net.peltetec.client.service

import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.db.ContactEntity

/** The result of saving a contact. */
sealed interface SaveResult {
    data class Saved(val contact: ContactEntity) : SaveResult
    /**
     * Carries the card's own problem value, while Failed carries only a text message.
     */
    data class Refused(val problem: ContactCard.Problem) : SaveResult
    data class Failed(val message: String) : SaveResult
    /**
     * Holds no data, so one shared instance stands for every such outcome.
     */
    data object KeysChanged : SaveResult
}
