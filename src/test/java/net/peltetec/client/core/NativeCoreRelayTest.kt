/*
 * Runs the app's NativeCore and a second CoreEngine as the other party against a locally started
 * relay, checking connection, circuit setup, a message with server acceptance and delivery and
 * read receipts in both directions, and the error path for a wrong relay pin. Each test instance
 * starts its own relay, IO scope and event collector, and stop tears them down afterwards. Core
 * events arrive asynchronously, so every check on them goes through await, which polls a list that
 * a coroutine fills from the dispatcher's event flow.
 */
package net.peltetec.client.core

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.peltetec.client.service.RelayIdentityProblem
import net.peltetec.client.stubs.CoreEngine
import net.peltetec.client.stubs.Relay
import net.peltetec.client.stubs.ShadowPelteTecCore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The app's core (NativeCore over PelteTecCore, events through CoreEventDispatcher) against the
 * relay, with a second core engine as the other party. A plain Application: the core needs none
 * of the app's graph.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class NativeCoreRelayTest {
    /**
     * JUnit builds a fresh instance per test method, so every test gets its own relay, URL and
     * pin.
     */
    private val relay = Relay.start()
    private val scope = CoroutineScope(Dispatchers.IO)
    private val core = NativeCore()
    private val dispatcher = CoreEventDispatcher({ null }, { _, _ -> 0 })
    /**
     * Collection starts when the instance is built, ahead of the registerHandler call in
     * appIdentity.
     */
    private val events = collect(dispatcher)
    private val peer = CoreEngine()

    @After
    fun stop() {
        // The peer is closed and the shadow core state reset before the relay goes down;
        // cancelling the scope last stops the collectors that collect launched.
        peer.close()
        ShadowPelteTecCore.reset()
        relay.close()
        scope.cancel()
    }

    private fun collect(d: CoreEventDispatcher) =
        CopyOnWriteArrayList<CoreEvent>().also { seen -> scope.launch { d.events.collect { seen += it } } }

    /**
     * Polls every 20 ms and returns the first non-null result; after 10 seconds check throws
     * IllegalStateException with "timed out".
     */
    private fun <T : Any> await(found: () -> T?): T {
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            found()?.let { return it }
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Matches with `in`, that is by equals, and returns the event once an equal one has been seen.
     */
    private fun List<CoreEvent>.has(e: CoreEvent) = await { e.takeIf { it in this } }

    /**
     * Two lowercase hex digits per byte, e.g. "hi" gives bytes 0x68 0x69 and so "6869", the form
     * compared with contentHex.
     */
    private fun hex(text: String) = text.toByteArray().joinToString("") { "%02x".format(it) }

    /** The app's core, initialised, with a fresh identity; its seed. */
    private fun appIdentity(): ByteArray {
        // The handler is registered before initialize, and the seed is generated only after both
        // succeed.
        assertTrue(core.registerHandler(dispatcher))
        assertTrue(core.initialize())
        return core.generateIdentitySeed()!!
    }

    @Test
    fun messageCrossesTheRelayWithAcceptanceAndReceipts() = runBlocking(Dispatchers.IO) {
        val seed = appIdentity()
        val ik = core.identityPubkey()!!
        // The peer fills a 64-byte buffer in place with its seed.
        val peerSeed = ByteArray(64).also { peer.generateIdentitySeed(it) }
        val peerIk = peer.getIdentityPubkey()!!
        val peerEvents = collect(CoreEventDispatcher({ null }, { _, _ -> 0 }).also { peer.registerHandler(it) })
        // Each side pins the other's identity, agreement and KEM keys before connecting; the core
        // reports a PinResult, the peer engine an int where 0 means success.
        assertEquals(PinResult.OK, core.pinPeerKey(peerIk, peer.getAgreementPubkey()!!, peer.getKemPubkey()))
        assertEquals(0, peer.pinPeerKey(ik, core.agreementPubkey()!!, core.kemPubkeyFromSeed(seed)))

        // A return of 0 only means the connect started; CONNECTED is awaited as an event.
        assertEquals(0, core.connect(CoreConfig(relay.url, "Ada", relay.pin), seed))
        assertEquals(0, peer.connectWithSeed(CoreConfig(relay.url, "Bo", relay.pin).toJson(), peerSeed))
        events.has(CoreEvent.State(ConnectionState.CONNECTED))
        peerEvents.has(CoreEvent.State(ConnectionState.CONNECTED))
        assertEquals(relay.pin, core.relayPinInfo()?.pin)
        assertTrue(core.requestCircuit(peerIk))
        // The core asked for the circuit, so its own event marks it as initiator.
        events.has(CoreEvent.CircuitEstablished(peerIk, initiator = true))

        // A send that is not SendResult.Sent fails the test here with a ClassCastException.
        val id = (core.sendMessageWithId(peerIk, "hello") as SendResult.Sent).messageId
        events.has(CoreEvent.ServerAccepted(id))
        val m = await { peerEvents.filterIsInstance<CoreEvent.Message>().firstOrNull() }
        // The peer sees the core's identity key as sender and the same message id the core was
        // given.
        assertEquals(listOf(ik, hex("hello"), id), listOf(m.sender, m.contentHex, m.messageId))
        events.has(CoreEvent.Receipt(peerIk, id, ReceiptKind.DELIVERED))
        assertEquals(0, peer.sendReadReceipt(ik, id))
        events.has(CoreEvent.Receipt(peerIk, id, ReceiptKind.READ))

        // The id returned by the peer engine must match the one the core reports on the incoming
        // message.
        val back = peer.sendMessageWithId(ik, "hi", IntArray(1))
        val got = await { events.filterIsInstance<CoreEvent.Message>().firstOrNull() }
        assertEquals(listOf(peerIk, hex("hi"), back), listOf(got.sender, got.contentHex, got.messageId))
    }

    @Test
    fun aWrongRelayPinIsTheRelayIdentityProblem() = runBlocking(Dispatchers.IO) {
        val seed = appIdentity()
        // A second relay is started and closed at once only to get a pin that differs from the
        // running relay's.
        val otherRelay = Relay.start().apply { close() }
        // The connect call itself still returns 0; the pin mismatch shows up only as ErrorText and
        // ERROR state events.
        assertEquals(0, core.connect(CoreConfig(relay.url, "Ada", otherRelay.pin), seed))
        val error = await { events.filterIsInstance<CoreEvent.ErrorText>().firstOrNull() }
        assertTrue(RelayIdentityProblem.fromCoreError(error.message, "localhost") is RelayIdentityProblem.Changed)
        events.has(CoreEvent.State(ConnectionState.ERROR))
        // After the failed handshake the core holds no relay pin info.
        assertEquals(null, core.relayPinInfo())
    }
}
