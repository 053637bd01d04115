package net.peltetec.client.service

import net.peltetec.client.model.db.ContactEntity

/** Run [beforeMove] on the contact's id, then store [moved]. */
internal suspend fun ContactService.moveAfterRotation(beforeMove: suspend (String) -> Unit, contact: ContactEntity, moved: ContactEntity) {
    // If beforeMove throws, the update never runs and the stored row keeps its old values.
    beforeMove(contact.id)
    dao.update(moved)
}
