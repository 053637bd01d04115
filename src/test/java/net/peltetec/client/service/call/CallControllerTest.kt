/*
 * Drives CallController end to end: the app's NativeCore and a second CoreEngine as the peer both
 * connect to a local relay, pin each other's keys, and place, answer, decline or end calls between
 * them. Core events reach the test through one collector on CoreEventDispatcher that records each
 * event and, while routeCallEvents is set, drains the controller's call queue on each call-events
 * status. await() polls so assertions can meet the cores, which run in real time on their own
 * threads, and the call log is read back from the message store through CallLog. Each test calls
 * connect() first; stop() tears everything down in order.
 */
package net.peltetec.client.service.call

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreConfig
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.CoreEventDispatcher
import net.peltetec.client.core.NativeCore
import net.peltetec.client.core.PinResult
import net.peltetec.client.core.StatusKind
import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.CallDirection
import net.peltetec.client.model.CallEntry
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallResult
import net.peltetec.client.model.CallUi
import net.peltetec.client.service.Stores
import net.peltetec.client.service.TimerStore
import net.peltetec.client.service.call.video.CallVideo
import net.peltetec.client.service.call.video.VideoSupport
import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.service.storage.SharedPrefsStore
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
 * Calls and the call log: the controller built as AppGraph builds it, over the app's core and the
 * real database, against the relay, with a second core engine as the peer. The platform is a no-op
 * here.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class CallControllerTest {
    /**
     * A fresh relay per test instance; its url and pin go into both cores' CoreConfig.
     */
    private val relay = Relay.start()
    /**
     * SupervisorJob keeps one failing child, such as the collector, from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val s = Stores()
    private val core = NativeCore()
    private val dispatcher = CoreEventDispatcher({ null }, { _, _ -> 0 })
    /** Whether the core's call-events signal drains the call queue, as the graph's "calls" stage does. */
    @Volatile private var routeCallEvents = true
    // The dispatcher takes one collector: it records every event and routes the call signal.
    private val events = CopyOnWriteArrayList<CoreEvent>().also { seen ->
        scope.launch {
            dispatcher.events.collect {
                seen += it
                // Routing follows the graph; the third test turns it off and drains by hand at
                // chosen points.
                if (routeCallEvents && it is CoreEvent.Status && it.kind == StatusKind.CALL_EVENTS) calls.drainEvents()
            }
        }
    }
    /**
     * The peer has its own seed, keys and relay connection, apart from core's.
     */
    private val peer = CoreEngine()
    private val prefs = SharedPrefsStore(s.context.getSharedPreferences("calls", 0))
    /**
     * The log writes through the same message store the test reads, with the timer read from this
     * test's own prefs file.
     */
    private val callLog = CallLog(
        messages = { s.messages },
        timerSecs = { TimerStore(prefs).timer(it).secs },
        settings = SettingsStore(prefs),
    )
    private val calls = CallController(
        core = core,
        scope = scope,
        io = Dispatchers.IO,
        contactByIdentity = s.contacts::byIdentity,
        contactById = s.contacts::byId,
        log = callLog,
        platform = object : CallPlatform {
            // Every hook does nothing and inRegularCall always answers false, so only the
            // controller's own state shows in the tests.
            override fun ringIncoming(ui: CallUi) {}
            override fun inRegularCall() = false
            override fun startCall(ui: CallUi) {}
            override fun updateCall(ui: CallUi) {}
            override fun setRoute(route: AudioRoute) {}
            override fun stopRinging(callId: String) {}
            override fun stopCall(callId: String) {}
        },
        video = CallVideo(s.context, core, VideoSupport.NONE, scope),
    )

    @After
    fun stop() {
        // The peer closes before the relay it is connected to, and the scope is cancelled last,
        // which also ends the collector.
        peer.close()
        ShadowPelteTecCore.reset()
        relay.close()
        scope.cancel()
    }

    /**
     * Polls found() every 20 ms until it gives a non-null value, and fails with "timed out" after
     * 10 s.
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
     * Returns the current call once it reaches the given phase, as with RINGING to read its
     * callId.
     */
    private fun awaitPhase(phase: CallPhase) = await { calls.current.value?.takeIf { it.phase == phase } }

    /**
     * With routing off, a new count tells the test the core has signalled another call event.
     */
    private fun callEventsSeen() = events.count { it is CoreEvent.Status && it.kind == StatusKind.CALL_EVENTS }

    /**
     * The first value the log's flow emits, cut down to its entries; it is read only after the
     * call has ended.
     */
    private suspend fun log(): List<CallEntry> = callLog.observe().first().map { it.entry }

    /** Both cores on the relay, each pinning the other, and the peer a contact here; its id. */
    private suspend fun connect(): String {
        // The handler goes in before initialize and connect, so the CONNECTED state awaited below
        // arrives in events.
        assertTrue(core.registerHandler(dispatcher))
        assertTrue(core.initialize())
        val seed = core.generateIdentitySeed()!!
        val ik = core.identityPubkey()!!
        // The peer writes its 64-byte seed into the array it is given.
        val peerSeed = ByteArray(64).also { peer.generateIdentitySeed(it) }
        val peerIk = peer.getIdentityPubkey()!!
        // Each side pins the other's identity, agreement and KEM keys; the engine's 0 is asserted
        // as its success.
        assertEquals(PinResult.OK, core.pinPeerKey(peerIk, peer.getAgreementPubkey()!!, peer.getKemPubkey()))
        assertEquals(0, peer.pinPeerKey(ik, core.agreementPubkey()!!, core.kemPubkeyFromSeed(seed)))
        assertEquals(0, core.connect(CoreConfig(relay.url, "Ada", relay.pin), seed))
        assertEquals(0, peer.connectWithSeed(CoreConfig(relay.url, "Bo", relay.pin).toJson(), peerSeed))
        await { events.firstOrNull { it == CoreEvent.State(ConnectionState.CONNECTED) } }
        // The peer becomes a contact only now, under its identity key; this side's identity is
        // returned for the peer to call.
        s.contact(peerIk, "Bo")
        return ik
    }

    @Test
    fun aPlacedCallRingsConnectsEndsAndIsLoggedWithItsDuration() = runBlocking(Dispatchers.IO) {
        connect()
        val contact = s.contacts.byIdentity(peer.getIdentityPubkey()!!)!!
        assertEquals(CallController.PlaceOutcome.Started, calls.place(contact.id))
        val id = awaitPhase(CallPhase.RINGING).callId
        assertEquals(0, peer.callAnswer(id))
        awaitPhase(CallPhase.ACTIVE)
        // Over a second in ACTIVE, so the logged duration, in whole seconds, is at least 1.
        Thread.sleep(1_100)
        calls.end()
        // end() has set ENDED by the time it returns, without waiting for a drain.
        assertEquals(CallPhase.ENDED, calls.current.value?.phase)
        // single() also checks the call was logged just once.
        val entry = log().single()
        assertEquals(listOf(CallDirection.OUTGOING, CallResult.COMPLETED), listOf(entry.direction, entry.result))
        assertTrue(entry.durationSecs >= 1)
    }

    @Test
    fun aCallThePeerDeclinesIsLoggedAsDeclined() = runBlocking(Dispatchers.IO) {
        connect()
        val contact = s.contacts.byIdentity(peer.getIdentityPubkey()!!)!!
        calls.place(contact.id)
        assertEquals(0, peer.callDecline(awaitPhase(CallPhase.RINGING).callId, false))
        awaitPhase(CallPhase.ENDED)
        // A declined call is logged with duration 0.
        assertEquals(listOf(CallEntry(CallDirection.OUTGOING, CallResult.DECLINED, 0)), log())
    }

    @Test
    fun aRingTheCoreRefusesToAnswerOrDeclineIsLoggedOnceAsMissed() = runBlocking(Dispatchers.IO) {
        // Drained by hand, so the refusals meet the core's queue as the test leaves it.
        routeCallEvents = false
        val ik = connect()
        // The caller hangs up before the answer: the core refuses it and has queued its own Ended.
        val first = peer.callPlace(ik)!!
        // The first signal is the incoming ring, drained so the controller shows it.
        await { callEventsSeen().takeIf { it == 1 } }
        calls.drainEvents()
        assertEquals(0, peer.callEnd(first))
        // The hang-up is left undrained, so answer() runs with it still queued.
        await { callEventsSeen().takeIf { it == 2 } }
        calls.answer()
        // answer() ends the call itself when the core refuses it.
        assertEquals(CallPhase.ENDED, calls.current.value?.phase)
        // The core is disconnected while it rings: it refuses the decline and no Ended follows.
        peer.callPlace(ik)!!
        // The third signal is the second ring.
        await { callEventsSeen().takeIf { it == 3 } }
        calls.drainEvents()
        awaitPhase(CallPhase.INCOMING)
        // disconnect returns 0, after which the core refuses the decline.
        assertEquals(0, core.disconnect())
        calls.decline()
        assertEquals(CallPhase.ENDED, calls.current.value?.phase)
        // Exactly two MISSED entries for two rings: the first ring's Ended, drained along with the
        // second ring, logs nothing more.
        assertEquals(List(2) { CallEntry(CallDirection.INCOMING, CallResult.MISSED, 0) }, log())
    }
}
