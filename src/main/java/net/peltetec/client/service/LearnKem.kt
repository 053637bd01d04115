package net.peltetec.client.service

import net.peltetec.client.model.ContactCard

/** Store [kem] on the saved contact for [identity]; true if a row changed. */
internal suspend fun ContactService.learnKemBody(kem: String?, identity: String): Boolean {
    // An invalid kem or an unknown identity returns false without writing anything.
    val key = ContactCard.normalizedKemHex(kem) ?: return false
    val contact = existingFor(identity) ?: return false
    // Returns false when the update matched no row.
    return dao.learnKem(contact.id, key) > 0
}
