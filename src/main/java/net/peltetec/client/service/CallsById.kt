/*
 * Suspending lookup of a contact by id through graph.contacts, yielding a ContactEntity or null.
 */
package net.peltetec.client.service

import net.peltetec.client.model.db.ContactEntity

class CallsById(private val graph: AppGraph) : suspend (String) -> ContactEntity? {
    override suspend fun invoke(id: String) = graph.contacts.byId(id)
}
