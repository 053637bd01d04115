package net.peltetec.client

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import java.nio.ByteBuffer
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.BackgroundCopy
import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.ContactInfoCopy
import net.peltetec.client.service.CardSource
import net.peltetec.client.service.ScanOutcome
import net.peltetec.client.service.call.CallController
import net.peltetec.client.ui.MainTab
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Calls between the app and a second phone on one relay, from MainActivity. */
class CallsJobsTest : AppHarness() {

    private val app get() = ApplicationProvider.getApplicationContext<PelteTecApplication>()

    /** Taps the control described as [description] (icon buttons carry no text). */
    private fun tapDescribed(description: String) {
        compose.onNode(hasContentDescription(description)).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** The system's answer to the microphone request the app made, as its permission screen gives it. */
    private fun answerMicRequest(grant: Boolean) = compose.activityRule.scenario.onActivity { a ->
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        if (grant) grantMic() else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    /** The ended call's line stays its while by the main thread's clock, then the call screen goes. */
    private fun endedLineGoes() = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallController.ENDED_SHOWN_MS / 4))
        graph.calls.current.value == null
    }

    /** The offer to ring on the full screen, made once after the first call. */
    private fun notNowToFullScreen() {
        waitForText(CallCopy.fullScreenTitle)
        tap(CallCopy.notNow)
    }

    // The microphone gives silence at a phone's pace: a 960-sample frame each 20 ms.
    @Before
    fun realTimeMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInShorts / 48L)
            return sizeInShorts
        }
    })

    /**
     * Ada onboarded, with [name]'s card saved through the app's own contact intake (what the Add
     * Contact screen calls), and Ada pinned on [name]'s phone; the Contacts tab shows [name].
     */
    private fun withContact(name: String): Peer {
        onboard("Ada")
        // The one-time background disclosure comes first.
        waitForText(BackgroundCopy.introTitle)
        tap("Keep It Off")
        val peer = peer(name)
        runBlocking {
            val card = (graph.requests.check(peer.card) as ScanOutcome.Save).card
            graph.requests.saveCard(card, CardSource.PASTE)
        }
        peer.engine.pinPeerKey(graph.settings.ownIdentityKey!!, graph.settings.ownAgreementKey!!, null)
        tap(MainTab.Contacts.label)
        waitForText(name)
        return peer
    }

    /** The chat with [peer], opened from its contact info on the Contacts tab. */
    private fun openChat(peer: Peer) {
        tap(peer.name)
        waitForText(ContactInfoCopy.message)
        tap(ContactInfoCopy.message)
        waitFor { compose.onAllNodes(hasContentDescription("Start voice call")).fetchSemanticsNodes().isNotEmpty() }
    }

    private val callEvents = mutableListOf<JSONObject>()

    /** The last call event of [type] the peer's core reported. */
    private fun Peer.callEvent(type: String): JSONObject {
        waitFor {
            generateSequence { engine.callPollEvent() }.forEach { callEvents += JSONObject(it) }
            callEvents.any { it.getString("type") == type }
        }
        return callEvents.last { it.getString("type") == type }.also { callEvents.clear() }
    }

    /** The peer calls Ada; the id of its call. */
    private fun Peer.callAda(): String = engine.callPlace(graph.settings.ownIdentityKey!!)!!

    /** Ada's call to [peer] from the chat, answered there; Ada's screen shows its timer. */
    private fun connectedFromChat(peer: Peer) {
        grantMic()
        openChat(peer)
        tapDescribed("Start voice call")
        notNowToFullScreen()
        peer.engine.callAnswer(peer.callEvent("incoming").getString("call_id"))
        waitFor { shown("0:0") }
    }

    private fun ringNotification(): Notification {
        val nm = app.getSystemService(NotificationManager::class.java)
        waitFor { shadowOf(nm).allNotifications.any { it.category == Notification.CATEGORY_CALL } }
        return shadowOf(nm).allNotifications.single { it.category == Notification.CATEGORY_CALL }
    }

    /** The ring notification's [title] action: a button, or the CallStyle's answer or decline. */
    private fun Notification.action(title: String): PendingIntent =
        actions?.firstOrNull { it.title == title }?.actionIntent
            ?: extras.getParcelable(
                if (title == CallCopy.answer) Notification.EXTRA_ANSWER_INTENT else Notification.EXTRA_DECLINE_INTENT,
                PendingIntent::class.java,
            )!!

    @Test
    fun aCallFromAChatAsksForTheMicThenRingsConnectsAndEnds() {
        val bo = withContact("Bo")
        openChat(bo)
        // Denied: the app says what the microphone is for, and no call is placed.
        tapDescribed("Start voice call")
        waitForText(CallCopy.micExplanation)
        tap(CallCopy.allow)
        answerMicRequest(grant = false)
        waitForText(CallCopy.micDenied)
        tap(CallCopy.ok)
        assertNull(graph.calls.current.value)
        // Granted: the call is placed, rings at Bo, and connects when Bo answers.
        tapDescribed("Start voice call")
        tap(CallCopy.allow)
        answerMicRequest(grant = true)
        notNowToFullScreen()
        val id = bo.callEvent("incoming").getString("call_id")
        waitForText(CallCopy.ringing)
        bo.engine.callAnswer(id)
        waitFor { shown("0:0") }
        tapDescribed(CallCopy.end)
        waitForText(CallCopy.callEnded)
        assertEquals("completed", bo.callEvent("ended").getString("result"))
    }

    @Test
    fun anIncomingCallRingsInTheAppAndTheNotificationAndItsAnswerConnects() {
        val bo = withContact("Bo")
        grantMic()
        val id = bo.callAda()
        // The in-app ring screen and the ring notification, both naming Bo.
        waitForText(CallCopy.incoming)
        compose.onNode(hasTestTag("call.incoming")).assertExists()
        val ring = ringNotification()
        assertEquals("Bo", ring.extras.getString(Notification.EXTRA_TITLE))
        // Its Answer opens the incoming-call screen, which answers.
        ring.action(CallCopy.answer).send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, opened.component?.className)
        ActivityScenario.launch<IncomingCallActivity>(opened).use {
            bo.callEvent("connected")
            // Both of Ada's call screens, in the app and over the lock screen, show the timer.
            waitFor { compose.onAllNodes(hasText("0:0", substring = true)).fetchSemanticsNodes().size >= 2 }
            // Bo talks: ten seconds of his audio reach Ada's core before her audio, late to start
            // on a first call, takes them. Then Bo hangs up, and Ada's call ends too.
            repeat(500) { bo.engine.callPushPcm(ShortArray(960)) }
            bo.engine.callEnd(id)
            waitForText(CallCopy.callEnded)
        }
        endedLineGoes()
        // Reopened from recents as Bo rings again, the screen doesn't take its old Answer for it.
        val again = bo.callAda()
        waitForText(CallCopy.incoming)
        val fromRecents = Intent(opened).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        ActivityScenario.launch<IncomingCallActivity>(fromRecents).use {
            settle()
            it.onActivity { screen -> assertEquals(0, screen.answered) }
            assertEquals(CallPhase.INCOMING, graph.calls.current.value?.phase)
        }
        bo.engine.callEnd(again)
        endedLineGoes()
    }

    @Test
    fun inACallMuteRouteSafetyNumberAndTheReturnBarWork() {
        val bo = withContact("Bo")
        grantMic()
        // Bo calls; Ada answers on the in-app ring screen.
        bo.callAda()
        waitForText(CallCopy.incoming)
        tapDescribed(CallCopy.answer)
        notNowToFullScreen()
        bo.callEvent("connected")
        waitFor { shown("0:0") }
        val heard = ShortArray(960)
        // Ada's microphone (silence here) reaches Bo until she mutes.
        waitFor { bo.engine.callPullPcm(heard) > 0 }
        tapDescribed(CallCopy.mute)
        waitFor { graph.calls.current.value?.muted == true }
        // What was already on its way drains, then nothing more comes.
        waitFor(20_000) {
            while (bo.engine.callPullPcm(heard) > 0) Unit
            Thread.sleep(200)
            bo.engine.callPullPcm(heard) == 0
        }
        tapDescribed(CallCopy.unmute)
        waitFor { bo.engine.callPullPcm(heard) > 0 }
        // The speaker and back to the earpiece.
        tapDescribed(CallCopy.speaker)
        waitFor { graph.calls.current.value?.route == AudioRoute.SPEAKER }
        tapDescribed(CallCopy.speaker)
        waitFor { graph.calls.current.value?.route == AudioRoute.EARPIECE }
        // The safety number, the same as on Bo's phone.
        tap(CallCopy.compareSafety)
        val digits = bo.safetyNumber()!!
        waitFor { shown(digits.take(5)) }
        tap("Close")
        // Minimised to the return bar over the app, and back.
        compose.onNode(hasTestTag("call.minimize")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shown(CallCopy.returnToCall) }
        compose.onNode(hasTestTag("call.returnBar")).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { compose.onAllNodes(hasTestTag("call.screen")).fetchSemanticsNodes().isNotEmpty() }
        tapDescribed(CallCopy.end)
        assertEquals("completed", bo.callEvent("ended").getString("result"))
    }

    @Test
    fun aDeclinedARungOutAndABusyCallEndAsTheySay() {
        val bo = withContact("Bo")
        grantMic()
        // Declined from the ring notification: its Decline reaches CallActionReceiver.
        bo.callAda()
        waitForText(CallCopy.incoming)
        ringNotification().action(CallCopy.decline).send()
        assertEquals("declined", bo.callEvent("ended").getString("result"))
        endedLineGoes()
        // Unanswered until Bo's phone gives up: missed, with the badge on the Calls tab.
        bo.engine.ringMs = 1_000
        bo.callAda()
        waitForText(CallCopy.incoming)
        assertEquals("no_answer", bo.callEvent("ended").getString("result"))
        waitFor { compose.onAllNodes(hasTestTag(MainTab.Calls.tag) and hasStateDescription("1")).fetchSemanticsNodes().isNotEmpty() }
        // Bo busy in a call with Cy: Ada's call ends busy.
        val cy = peer("Cy")
        bo.engine.pinPeerKey(cy.identity, cy.agreement, null)
        cy.engine.pinPeerKey(bo.identity, bo.agreement, null)
        bo.engine.ringMs = 60_000
        bo.engine.callPlace(cy.identity)!!
        endedLineGoes()
        openChat(bo)
        tapDescribed("Start voice call")
        waitForText(CallCopy.busy)
        endedLineGoes()
        // The Calls tab lists all three with their results.
        tapDescribed("Back")
        tap(MainTab.Calls.label)
        listOf("Busy", "Missed", "Declined").forEach { waitForText(it) }
    }

    @Test
    fun leavingTheAppInAnAudioCallKeepsTheCallAndStaysOutOfPictureInPicture() {
        val bo = withContact("Bo")
        connectedFromChat(bo)
        // Home: the activity stops; only a call showing the peer's video enters picture-in-picture.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.onActivity { assertFalse(it.isInPictureInPictureMode) }
        // The call goes on in the background: Ada is still heard, and the call is still there on return.
        val heard = ShortArray(960)
        while (bo.engine.callPullPcm(heard) > 0) Unit
        waitFor { bo.engine.callPullPcm(heard) > 0 }
        assertEquals(CallPhase.ACTIVE, graph.calls.current.value?.phase)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { compose.onAllNodes(hasTestTag("call.screen")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Whether Ada's screen shows Bo's video. */
    private fun peerVideoShown() = compose.onAllNodes(hasTestTag("call.remoteVideo")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun aVideoCallFromAChatShowsBosVideoWhileAdasMissingCameraStaysOff() {
        val bo = withContact("Bo")
        // Bo's phone has both codecs.
        bo.engine.callVideoConfigure(3, false, false)
        grantMic()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        openChat(bo)
        tapDescribed("Start video call")
        notNowToFullScreen()
        // It rings at Bo as a video call; Bo answers with the camera on, and Ada sees Bo.
        val ring = bo.callEvent("incoming")
        assertTrue(ring.getBoolean("video"))
        bo.engine.callAnswer(ring.getString("call_id"))
        assertEquals(0, bo.engine.callVideoSetCamera(true))
        waitFor { peerVideoShown() }
        // Ada's camera can't open here (no camera device): the app turns her video off, and Bo sees it off.
        waitFor { !bo.callEvent("video").getBoolean("peer_camera") }
        assertFalse(graph.calls.current.value!!.video.camera)
        compose.onNode(hasTestTag("call.selfTile")).assertDoesNotExist()
        // Ada's decoder asks Bo for a keyframe; Bo's frame reaches it with its rotation.
        waitFor { IntArray(7).also { bo.engine.callVideoEncoderHint(it) }[5] == 1 }
        bo.engine.callVideoSend(ByteBuffer.wrap(ByteArray(64)), 0, 64, true, 90)
        waitFor { graph.callVideo.remoteFrame.value?.rotationDeg == 90 }
        tapDescribed(CallCopy.end)
        assertEquals("completed", bo.callEvent("ended").getString("result"))
    }

    @Test
    fun anIncomingVideoCallRingsAsVideoAndAnsweredWithVideoOffShowsBo() {
        val bo = withContact("Bo")
        bo.engine.callVideoConfigure(3, false, false)
        grantMic()
        bo.engine.callPlaceVideo(graph.settings.ownIdentityKey!!)
        waitForText(CallCopy.incomingVideo)
        tapDescribed(CallCopy.answerVideoOff)
        notNowToFullScreen()
        // Bo's camera, on since Bo placed the call, shows on Ada's screen; Ada's stays off.
        waitFor { peerVideoShown() }
        compose.onNode(hasTestTag("call.selfTile")).assertDoesNotExist()
    }

    @Test
    fun bosCameraInAVoiceCallAsksAdaToSwitchToVideoAndNotNowKeepsItVoice() {
        val bo = withContact("Bo")
        bo.engine.callVideoConfigure(3, false, false)
        connectedFromChat(bo)
        assertEquals(0, bo.engine.callVideoSetCamera(true))
        waitForText(CallCopy.wantsVideo("Bo"))
        tap(CallCopy.videoNotNow)
        bo.callEvent("video_declined")
        waitFor { !shown(CallCopy.wantsVideo("Bo")) }
        assertFalse(peerVideoShown())
    }

    @Test
    fun theCallsTabListsCallsCallsBackDeletesAndClears() {
        val bo = withContact("Bo")
        connectedFromChat(bo)
        tapDescribed(CallCopy.end)
        bo.callEvent("ended")
        endedLineGoes()
        tapDescribed("Back")
        tap(MainTab.Calls.label)
        waitFor { shown("Outgoing · 0:0") }
        // Call back from the row: Bo declines.
        tapDescribed(CallCopy.callBack)
        bo.engine.callDecline(bo.callEvent("incoming").getString("call_id"), false)
        endedLineGoes()
        waitForText(CallCopy.declined)
        // Delete one entry from its menu, then clear the rest after confirming.
        compose.onAllNodes(hasTestTag("calls.row"))[0].performTouchInput { longClick() }
        tap(CallCopy.delete)
        waitFor { compose.onAllNodes(hasTestTag("calls.row")).fetchSemanticsNodes().size == 1 }
        tap(CallCopy.clearAll)
        tap("Clear")
        waitForText(CallCopy.emptyCalls)
    }

    private fun hasStateDescription(value: String) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, value)
}
