package net.peltetec.client.service

import net.peltetec.client.model.IncomingTimestamp
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.model.db.RequestEntity

// Persist half of [accept]: updates the existing contact or inserts the new one, stores the
// intro note (if any) as an incoming text message with a clamped timestamp, and only then
// deletes the request row.
internal suspend fun RequestService.persistAccepted(
    existing: ContactEntity?,
    contact: ContactEntity,
    intro: Pair<String, String>?,
    key: String,
    request: RequestEntity,
    now: Long,
) {
    // Update when [existing] is non-null, otherwise insert; either way the contact row is written
    // before a message references contact.id.
    if (existing != null) {
        db.contacts().update(contact)
    } else db.contacts().insert(contact)
    // The intro note is stored before the request row is dropped.
    if (intro != null) {
        // intro.first becomes the wire id and intro.second the body.
        messages.insertIncoming(
            contactId = contact.id,
            text = intro.second,
            timestampMs = IncomingTimestamp.clamp(request.introSentAtMs, now),
            remoteId = intro.first,
            expireSecs = 0,
            kind = MessageKind.TEXT,
        )
    }
    // The request row is deleted last.
    dao.delete(key)
}
