/*
 * Accepts each list of expired messages and ignores it, returning Unit.
 */
package net.peltetec.client.service

import net.peltetec.client.service.storage.MessageStore

internal object ExpiredMessagesHandler : (List<MessageStore.Expired>) -> Unit {
    override fun invoke(expired: List<MessageStore.Expired>) = Unit
}
