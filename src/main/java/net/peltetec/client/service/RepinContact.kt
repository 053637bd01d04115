package net.peltetec.client.service

import net.peltetec.client.model.db.ContactEntity

/** Re-pins the stored keys of [contact]. */
internal fun ContactService.repinContact(contact: ContactEntity): () -> Unit =
    { repinStored(contact) }
