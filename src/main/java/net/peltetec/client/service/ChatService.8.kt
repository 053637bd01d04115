package net.peltetec.client.service

import kotlin.Pair
import net.peltetec.client.model.db.ContactEntity

// This file is an excerpt of the ChatService class. It holds the part that drains
// queued messages for one contact and delivers them in order, stopping when the
// contact is no longer current or a delivery fails.
// Members used here but declared elsewhere in the class:
//   private fun getMessages(): MessageStore
//   private suspend fun canSendNow(c: ContactEntity): Boolean
//   private suspend fun deliver(localId: String, c: ContactEntity, preloaded: Pair<String, Wire>?): Boolean
class ChatService {

    /** Delivers one contact's drainable messages in order. Does nothing unless sending is
     *  allowed right now; stops as soon as [isCurrent] turns false or a delivery fails.
     *  [preloaded] is handed to every delivery. */
    private suspend fun drainLocked(
        c: ContactEntity,
        isCurrent: () -> Boolean = { true },
        preloaded: Pair<String, Wire>? = null,
    ) {
        // Checked once per drain, not per message.
        if (!canSendNow(c)) return
        for (message in getMessages().drainable(c.id)) {
            // Checked before every delivery, including the first, so a contact that stops being
            // current gets no further sends.
            if (!isCurrent()) return
            // Stops at the first failed delivery so no later message is sent ahead of one that did
            // not go out.
            if (!deliver(message.id, c, preloaded)) return
        }
    }
}
