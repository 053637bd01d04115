package net.peltetec.client.service

import net.peltetec.client.model.db.ContactEntity

// Matches row keys belonging to contact [c], by id.
internal fun rowKeyMatcher(c: ContactEntity): (SessionRecovery.RowKey) -> Boolean =
    { k -> k.contact == c.id }
