// Left out of the test compile until ChatService.kt is in the build (it needs AndroidMediaChecks,
// service/media, from the calls branch): then rename this file to ChatServiceTest.kt.
package net.peltetec.client.service

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.PeerKeyState
import net.peltetec.client.core.ReceiptKind
import net.peltetec.client.core.SendResult
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.util.toHex
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Receiving, sending and delivery through the chat service's event routing. */
// PelteTecApplication builds the whole AppGraph; these tests build only the stores.
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ChatServiceTest {
    private val ik = "ab".repeat(32)
    private val remote = "0f".repeat(16)
    private val s = Stores(mapOf(
        "hasSession" to { _ -> true },
        "peerKeyState" to { _ -> PeerKeyState.PINNED },
        "sendMessageWithId" to { _ -> SendResult.Sent(remote, 0) },
    ))
    private val chat = ChatService(s.core, { s.contacts }, { s.messages }, isConnected = { true })

    @Test
    fun anIncomingTextIsStoredAndCountedUnread() = runBlocking {
        val c = s.contact(ik)
        chat.onEvent(CoreEvent.Message(ik, "hello".toByteArray().toHex(), 5_000, remote, false, 0))
        assertEquals("hello", s.messages.list(c.id).single().text)
        assertEquals(mapOf(c.id to 1), s.messages.observeUnread().first())
    }

    @Test
    fun theServerAcceptAndAReadReceiptMoveASentMessage() = runBlocking {
        val c = s.contact(ik)
        val sent = (chat.sendText(c.id, "hi", null) as TextSend.Stored).message
        assertEquals(MessageStatus.SENDING, s.messages.byId(sent.id)!!.status)
        chat.onEvent(CoreEvent.ServerAccepted(remote))
        assertEquals(MessageStatus.SENT, s.messages.byId(sent.id)!!.status)
        chat.onEvent(CoreEvent.Receipt(ik, remote, ReceiptKind.READ))
        assertEquals(MessageStatus.READ, s.messages.byId(sent.id)!!.status)
    }
}
