/*
 * Checks the two flows the conversation list reads from MessageStore: unread counts per contact,
 * and one summary per conversation with its newest message. Of three incoming rows for a, one is
 * marked seen, leaving 2 unread; b has only an outgoing row and no unread entry at all.
 */
package net.peltetec.client.service.storage

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.peltetec.client.model.MessageKind
import net.peltetec.client.service.Stores
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The conversation list's sources. */
// PelteTecApplication builds the whole AppGraph; these tests build only the stores.
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class MessageStoreTest {
    private val s = Stores()

    @Test
    fun incomingRowsCountUnreadAndTheNewestSumsUpTheConversation() = runBlocking {
        val a = s.contact("ab".repeat(32))
        val b = s.contact("ef".repeat(32), "Bo")
        s.messages.insertIncoming(a.id, "one", 10, null, 0, MessageKind.TEXT)
        // The inserted row comes back nullable.
        val seen = s.messages.insertIncoming(a.id, "two", 20, null, 0, MessageKind.TEXT)!!
        s.messages.insertIncoming(a.id, "three", 30, null, 0, MessageKind.TEXT)
        s.messages.insertOutgoing(b.id, "mine", 40)
        s.messages.markSeen(seen.id)
        assertEquals(mapOf(a.id to 2), s.messages.observeUnread().first())
        val summaries = s.messages.observeConversations().first()
        // Summaries come newest first: b's row at 40 before a's at 30, each with its latest text.
        assertEquals(listOf(b.id to "mine", a.id to "three"), summaries.map { it.contactId to it.latest?.text })
    }
}
