/*
 * Suspending lookup of a contact by identity string through graph.contacts, yielding a
 * ContactEntity or null.
 */
package net.peltetec.client.service

import net.peltetec.client.model.db.ContactEntity

class CallsByIdentity(private val graph: AppGraph) : suspend (String) -> ContactEntity? {
    override suspend fun invoke(identity: String) = graph.contacts.byIdentity(identity)
}
