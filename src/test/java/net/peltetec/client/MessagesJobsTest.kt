/*
 * Ada's phone is driven through MainActivity by AppHarness, and a second in-process engine plays
 * Bo; each test checks what Ada's screen shows against the events Bo's engine records. adaWithBo
 * makes the two mutual contacts. Ada saves Bo's card, which sends Bo a knock. Bo pins the keys
 * carried in that knock and opens a circuit, and the test body starts only after that circuit
 * exists. Checks poll either the semantics tree or Bo's event list inside waitFor, and stallRelay
 * freezes the relay from another thread until the caller runs the returned release.
 */
package net.peltetec.client

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.ReceiptKind
import net.peltetec.client.model.BackgroundCopy
import net.peltetec.client.model.ChatCopy
import net.peltetec.client.model.DisappearingCopy
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.model.NotificationPreview
import net.peltetec.client.model.RequestCopy
import net.peltetec.client.service.CardSource
import net.peltetec.client.service.SaveResult
import net.peltetec.client.service.background.BackgroundService
import net.peltetec.client.service.ScanOutcome
import net.peltetec.client.stubs.Relay
import net.peltetec.client.ui.MainTab
import net.peltetec.client.ui.chats.listTime
import net.peltetec.client.util.hexToBytes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Messages between two phones from MainActivity: the chats list, sending, receiving, replies, retry, timers, notifications. */
class MessagesJobsTest : AppHarness() {
    /**
     * Set only by adaWithBo, so a test that skips it throws on first read. It is Ada's stored
     * contact id for Bo, used to read his messages from the store and to match notification tags.
     */
    private lateinit var boId: String
    /**
     * Ada's identity key, read afresh at each use. It is the address Bo's engine sends to, and the
     * !! throws until onboarding has made the key.
     */
    private val ada get() = graph.settings.ownIdentityKey!!

    /** Onboarded as Ada with Bo as a contact on both phones: Ada saves Bo's card, Bo accepts Ada's knock. */
    private fun adaWithBo(): Peer {
        onboard("Ada")
        val bo = peer("Bo")
        boId = runBlocking {
            // The casts throw if the card is refused or not saved, so a broken setup fails here
            // rather than later in the test.
            val card = (graph.requests.check(bo.card, bo.name) as ScanOutcome.Save).card
            (graph.requests.saveCard(card, CardSource.PASTE) as SaveResult.Saved).contact.id
        }
        // Saving the card makes Ada's side knock. Bo's engine receives the knock as a Request
        // event carrying Ada's identity, agreement and KEM keys.
        waitFor { bo.events.any { it is CoreEvent.Request } }
        val knock = bo.events.filterIsInstance<CoreEvent.Request>().first()
        // Bo pins exactly the keys from the knock before requesting the circuit. Waiting for
        // CircuitEstablished means messages can flow both ways when the test body begins.
        bo.engine.pinPeerKey(knock.identity, knock.agreement, knock.kem)
        bo.engine.requestCircuit(knock.identity)
        waitFor { bo.events.any { it is CoreEvent.CircuitEstablished } }
        return bo
    }

    /**
     * Status icons and unread badges are found by content description. fetchSemanticsNodes returns
     * an empty list instead of throwing, so this can be polled in waitFor.
     */
    private fun shows(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /**
     * hasText matches the whole text by default, so "Bo" does not match a longer text that merely
     * contains it.
     */
    private fun showsText(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun openChat(name: String) {
        waitForText(name)
        tap(name)
        // The secure subtitle shows only once the chat screen itself is up, not just the list.
        waitForText(ChatCopy.subtitleSecure)
    }

    private fun send(text: String) {
        type(text)
        // Clicked through its semantics action, then settle lets the send run before the caller
        // checks anything.
        compose.onNode(hasContentDescription(ChatCopy.send)).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    private fun back() {
        compose.onNodeWithContentDescription(ChatCopy.back).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** The relay stalls: it takes no frame and confirms none until the returned release is called. */
    private fun stallRelay(): () -> Unit {
        // The relay's private lock is read by reflection. The stall holds only as long as Relay
        // guards its frame handling with this object.
        val lock = Relay::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(relay)!!
        val held = CountDownLatch(1)
        val go = CountDownLatch(1)
        // The held latch makes stallRelay return only once the monitor is really taken, so the
        // next send is surely stalled. The 90-second ceiling on go lets the daemon let go on its
        // own if release is never called.
        val holder = thread(isDaemon = true) { synchronized(lock) { held.countDown(); go.await(90, TimeUnit.SECONDS) } }
        held.await()
        // The holder is joined so the lock is free before the caller goes on.
        return { go.countDown(); holder.join() }
    }

    /**
     * True once Bo's engine holds a READ receipt for that message id.
     */
    private fun Peer.readReceipted(id: String) = events.any { it is CoreEvent.Receipt && it.messageId == id && it.kind == ReceiptKind.READ }

    /** What Bo's phone received, as text. */
    private fun Peer.texts() = events.filterIsInstance<CoreEvent.Message>().map { String(it.contentHex.hexToBytes()!!) }

    @Test
    fun theChatsListShowsEachConversationsLastMessageTimeAndUnreadCountTheRequestsRowAndSearch() {
        val bo = adaWithBo()
        bo.engine.sendMessageWithId(ada, "Lunch at noon?", IntArray(1))
        waitForText("Lunch at noon?")
        // The expected time comes from the stored message's own timestamp, passed through the same
        // listTime the list uses, so it matches whatever format fits the message's age.
        val at = runBlocking { graph.messages.observe(boId).first() }.single().timestampMs
        waitForText(listTime(at, System.currentTimeMillis()))
        waitFor { shows(ChatCopy.unread(1)) }
        // Someone not yet a contact knocks: the requests row.
        peer("Cy").engine.requestCircuit(ada)
        waitForText(RequestCopy.requestsRow)
        // Typing goes to the search field. "cy" hides Bo's row, and the field is then found by
        // that text to clear it.
        type("cy")
        waitFor { !showsText("Bo") }
        compose.onNode(hasText("cy")).performTextClearance()
        // "bo" brings Bo's conversation back, recognised by its last message.
        type("bo")
        waitForText("Lunch at noon?")
    }

    @Test
    fun aSentTextIsSendingThenSentDeliveredAndReadAsTheRelayTakesItAndBoReceivesAndOpensIt() {
        val bo = adaWithBo()
        openChat("Bo")
        // Bo's phone is off: the relay keeps the message.
        bo.engine.disconnectTransportOnly()
        // The relay is stalled before sending, so the Sending state lasts long enough to be seen.
        val release = stallRelay()
        send("Hello Bo")
        waitFor { shows(ChatCopy.sending) }
        // Freed, the relay takes and confirms the frame, which turns the status to Sent.
        release()
        waitFor { shows(ChatCopy.sent) }
        // Back online, Bo receives the stored message and Ada's status becomes Delivered.
        bo.engine.reconnect()
        waitFor { shows(ChatCopy.delivered) }
        // Exactly one text: the stall caused no second copy.
        assertEquals(listOf("Hello Bo"), bo.texts())
        val m = bo.events.filterIsInstance<CoreEvent.Message>().single()
        // Bo's read receipt for that message id turns Ada's status to Read.
        bo.engine.sendReadReceipt(m.sender, m.messageId)
        waitFor { shows(ChatCopy.read) }
    }

    @Test
    fun aReceivedTextIsStoredAndCountedUnreadUntilTheChatIsOpened() {
        val bo = adaWithBo()
        val id = bo.engine.sendMessageWithId(ada, "Are you there?", IntArray(1))!!
        waitFor { shows(ChatCopy.unread(1)) }
        // The unread count is checked again after a restart, so it must come from stored state.
        restart()
        waitFor { shows(ChatCopy.unread(1)) }
        openChat("Bo")
        waitForText("Are you there?")
        // Opening the chat sends a read receipt for the message that was waiting.
        waitFor { bo.readReceipted(id) }
        // One that arrives while the chat is open is read there.
        val next = bo.engine.sendMessageWithId(ada, "Hello?", IntArray(1))!!
        waitForText("Hello?")
        waitFor { bo.readReceipted(next) }
        // Back on the list, the last message shows and the one-unread badge is gone.
        back()
        waitForText("Hello?")
        waitFor { !shows(ChatCopy.unread(1)) }
    }

    @Test
    fun aReplyShowsTheQuotedMessage() {
        val bo = adaWithBo()
        bo.engine.sendMessageWithId(ada, "Pizza or pasta?", IntArray(1))
        openChat("Bo")
        waitForText("Pizza or pasta?")
        // A long press on the message starts a reply; the reply bar's Cancel reply button shows
        // that it did.
        compose.onNodeWithText("Pizza or pasta?").performSemanticsAction(SemanticsActions.OnLongClick)
        waitFor { shows("Cancel reply") }
        send("Pasta")
        // The sent bubble carries the quote.
        waitForText("Replied message")
        // Bo's engine receives one message whose text is just "Pasta".
        waitFor { bo.texts() == listOf("Pasta") }
    }

    @Test
    fun aSendTheRelayNeverConfirmedIsKeptAndSentAgain() {
        val bo = adaWithBo()
        openChat("Bo")
        val release = stallRelay()
        send("Still there?")
        // The relay's confirmation never comes in time.
        Thread.sleep(31_000)
        // The real sleep lets time pass on other threads. Idling the main looper for 11 s moves
        // its clock, so timers posted there fire too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        // Polled for up to 15 s, longer than the default wait.
        waitFor(15_000) { showsText(ChatCopy.retryUnconfirmedFooter) }
        tap(ChatCopy.retryUnconfirmedFooter)
        waitForText(ChatCopy.sendAgainBody)
        tap("Send again")
        // The resend is still stuck behind the lock until this release.
        release()
        waitFor { shows(ChatCopy.delivered) }
        // Duplicates are allowed: the first send may still arrive once the relay is freed.
        waitFor { bo.texts().isNotEmpty() && bo.texts().all { it == "Still there?" } }
    }

    @Test
    fun aTimerSetOnOnePhoneShowsOnBothAndOnlyItsMessagesExpire() {
        val bo = adaWithBo()
        openChat("Bo")
        send("Before the timer")
        waitFor { shows(ChatCopy.delivered) }
        compose.onNodeWithTag("chat.timerButton").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        // The option tagged 300 is 300 seconds, which the system line names as FIVE_MINUTES.
        compose.onNodeWithTag("timer.300").performSemanticsAction(SemanticsActions.OnClick)
        waitForText(DisappearingCopy.systemLine("Bo", DisappearingTimer.FIVE_MINUTES, byMe = true))
        // byMe false on Bo's side means the change came from Ada.
        waitFor { bo.events.any { it is CoreEvent.TimerChanged && it.secs == 300 && !it.byMe } }
        send("Gone in five")
        waitFor { bo.events.any { it is CoreEvent.Message && it.expireSecs == 300 } }
        // Five minutes on, the purge runs (again until Ada's copy has its expiry, which her side
        // sets as the relay takes it).
        waitFor {
            // A time 301 000 ms ahead puts a 300-second expiry one second in the past, with no
            // waiting.
            runBlocking { graph.disappearing.purgeExpired(System.currentTimeMillis() + 301_000) }
            !showsText("Gone in five")
        }
        // The message sent before the timer carries no expiry, so it stays.
        compose.onNodeWithText("Before the timer").assertExists()
    }

    @Test
    fun aNewMessageNotifiesAsThePreviewSettingSaysAndTappingItOpensTheChat() {
        val bo = adaWithBo()
        tap(BackgroundCopy.introContinue)
        // The system starts the background service the app asked for.
        val app = ApplicationProvider.getApplicationContext<PelteTecApplication>()
        // Robolectric runs no service by itself. The intent the app passed to start it is taken
        // and built into a created and started service on the UI thread.
        compose.runOnUiThread { Robolectric.buildService(BackgroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1) }
        tap(MainTab.Settings.label)
        // With names and messages shown, the notification's title and text carry the sender and
        // the message.
        tap(NotificationPreview.NAME_AND_MESSAGE.label)
        tap(MainTab.Chats.label)
        // Ada leaves the app.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Idling the main looper lets the work that follows leaving the app run before Bo writes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        bo.engine.sendMessageWithId(ada, "See you at six", IntArray(1))
        val nm = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java)
        // The notification's tag is Bo's contact id.
        waitFor { nm.activeNotifications.any { it.tag == boId } }
        val n = nm.activeNotifications.single { it.tag == boId }.notification
        assertEquals("Bo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("See you at six", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapped: the launcher intent it holds reaches MainActivity.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.activityRule.scenario.onActivity {
            // The notification's saved intent is delivered to the running activity as a new
            // intent, as a tap would.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, shadowOf(n.contentIntent).savedIntent)
        }
        waitForText(ChatCopy.subtitleSecure)
        waitForText("See you at six")
        // Opening the chat removes its notification.
        waitFor { nm.activeNotifications.none { it.tag == boId } }
    }
}
