package net.peltetec.client

import android.app.Notification
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.BindException
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.model.BackgroundCopy
import net.peltetec.client.model.CallDirection
import net.peltetec.client.model.CallEntry
import net.peltetec.client.model.CallResult
import net.peltetec.client.model.ChatCopy
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.KeyRotationCopy
import net.peltetec.client.model.NotificationPreview
import net.peltetec.client.model.OnboardingCopy
import net.peltetec.client.model.RelayInviteCopy
import net.peltetec.client.model.RelayPinCopy
import net.peltetec.client.model.SettingsCopy
import net.peltetec.client.model.UpdateCopy
import net.peltetec.client.service.RelayIdentityProblem
import net.peltetec.client.service.background.BackgroundService
import net.peltetec.client.service.storage.Appearance
import net.peltetec.client.stubs.Relay
import net.peltetec.client.stubs.ShadowPelteTecCore
import net.peltetec.client.stubs.UpdateServer
import net.peltetec.client.ui.MainTab
import net.peltetec.client.ui.theme.darkColors
import net.peltetec.client.ui.theme.lightColors
import net.peltetec.client.util.hexToBytes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

/** Onboarded, the background intro answered with [answer], on the Settings tab. */
fun AppHarness.openSettings(answer: String = BackgroundCopy.introKeepOff) {
    onboard("Ada")
    waitForText(answer)
    tap(answer)
    compose.onNodeWithTag(MainTab.Settings.tag).performClick()
    settle()
    waitForText("Show QR Code")
}

/** Lifecycle's main-thread check answered yes on every thread (see [MainThreadAnswer]). */
object AnyThreadIsMain : TaskExecutor() {
    private val real = DefaultTaskExecutor()
    override fun executeOnDiskIO(runnable: Runnable) = real.executeOnDiskIO(runnable)
    override fun postToMainThread(runnable: Runnable) = real.postToMainThread(runnable)
    override fun isMainThread() = true
}

/**
 * Compose's test dispatcher lets a screen's coroutine go on on the thread that finished its IO
 * work (a reset, a relay switch), where on a phone it goes on on the main thread; Lifecycle's
 * main-thread check is answered as it is there.
 */
class MainThreadAnswer : ExternalResource() {
    override fun before() = ArchTaskExecutor.getInstance().setDelegate(AnyThreadIsMain)

    override fun after() = ArchTaskExecutor.getInstance().setDelegate(null)
}

/**
 * The Settings tab's jobs from MainActivity: appearance, the switches, my code,
 * background receiving, rotating the keys, resetting the identity, checking for updates.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest : AppHarness() {
    @get:Rule
    val mainThread = MainThreadAnswer()

    private val engine get() = ShadowPelteTecCore.current

    // The update host is up before MainActivity starts, as its launch check reaches it at once; the
    // JVM is handed its hosts file and trust store (app/pom.xml).
    private val updates = UpdateServer.start(File(System.getProperty("javax.net.ssl.trustStore")).parentFile)

    @After
    fun closeUpdates() = updates.close()

    private val app get() = ApplicationProvider.getApplicationContext<PelteTecApplication>()

    /** The activities the app asked the system for since the last call. */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Taps [text] in the dialog shown, where the screen below may show it too. */
    private fun tapIn(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    // The screen's background, where nothing is drawn over it, as the window draws it.
    private fun surface(): Color {
        settle()
        var pixel = 0
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            pixel = shot.getPixel(2, 2)
        }
        return Color(pixel)
    }

    private fun switch(title: String) = compose.onNode(hasText(title) and isToggleable())

    @Test
    fun darkAppearanceShowsAtOnceAndAfterARestart() {
        openSettings()
        assertEquals(lightColors.surface, surface())
        tap("Dark")
        assertEquals(darkColors.surface, surface())
        restart()
        waitForText(MainTab.Chats.label)
        assertEquals(Appearance.DARK, graph.appearance.value)
        assertEquals(darkColors.surface, surface())
    }

    @Test
    fun theSwitchesAreKeptAndReachWhatReadsThem() {
        openSettings()
        tap("Extra traffic protection")
        waitFor { engine.coverTraffic }
        tap("1080p")
        waitFor { engine.receive1080 }
        tap("Incognito keyboard")
        tap("Warn before saving copies")
        tap("Show photo previews automatically")
        restart()
        waitFor { engine.coverTraffic && engine.receive1080 }
        assertTrue(graph.settings.incognitoKeyboard)
        assertFalse(graph.saveNotice.warnBeforeSaving)
        assertFalse(graph.settings.autoPreviewsFlow.value)
        compose.onNodeWithTag(MainTab.Settings.tag).performClick()
        settle()
        switch("Extra traffic protection").assertIsOn()
        switch("Incognito keyboard").assertIsOn()
        switch("Warn before saving copies").assertIsOff()
        switch("Show photo previews automatically").assertIsOff()
    }

    @Test
    fun showQrCodeShowsMyCardAndCopiesIt() {
        openSettings()
        tap("Show QR Code")
        waitForText("My QR Code")
        waitFor { compose.onAllNodes(hasContentDescription("Your QR code")).fetchSemanticsNodes().isNotEmpty() }
        tap("Copy card code")
        val clip = ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(graph.settings.ownIdentityKey, ContactCard.parse(clip)?.identityKey)
        tap("DONE")
        waitForText("Show QR Code")
    }

    @Test
    fun backgroundReceivingKeepsTheConnectionWhileAwayUntilTurnedOff() {
        ShadowBuild.setManufacturer("Xiaomi")
        openSettings(BackgroundCopy.introContinue)
        // Continue starts the service as a foreground service; the system then runs it.
        val start = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, start.component?.className)
        lateinit var service: ServiceController<BackgroundService>
        compose.runOnUiThread { service = Robolectric.buildService(BackgroundService::class.java, start).create().startCommand(0, 1) }
        assertEquals(BackgroundCopy.connectedTitle, shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(ConnectionState.CONNECTED, graph.connection.state.value)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // The battery shortcuts open this maker's settings.
        startedActivities()
        tap("Autostart")
        assertEquals("com.miui.securitycenter", startedActivities().single().component?.packageName)
        tap("Battery Saver")
        assertEquals("com.miui.powerkeeper", startedActivities().single().component?.packageName)
        // With it on, alerts may show a message's sender; the choice is what the notifier reads.
        tap(NotificationPreview.NOTHING.label)
        assertEquals(NotificationPreview.NOTHING, graph.settings.notificationPreview)
        // Off: the service stops, and the connection closes once the app is away.
        tap(BackgroundCopy.settingTitle)
        assertEquals(BackgroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        compose.runOnUiThread { service.destroy() }
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor { graph.connection.state.value == ConnectionState.DISCONNECTED }
    }

    @Test
    fun rotatingMyKeysReachesAContactWhoKeepsTalking() {
        openSettings()
        val bo = peer("Bo")
        addContact(bo.card)
        val before = ContactCard.parse(graph.ownCard.payload()!!)!!
        // Bo's phone has Ada as a contact too.
        assertEquals(0, bo.engine.pinPeerKey(before.identityKey, before.agreementKey, null))
        compose.onNodeWithTag(MainTab.Settings.tag).performClick()
        settle()
        tap(KeyRotationCopy.rowTitle)
        tapIn(KeyRotationCopy.confirmAction)
        waitFor { graph.settings.ownIdentityKey != before.identityKey && graph.connection.state.value == ConnectionState.CONNECTED }
        waitFor { bo.events.any { it is CoreEvent.PeerRotated } }
        val rotated = bo.events.filterIsInstance<CoreEvent.PeerRotated>().single()
        assertEquals(graph.settings.ownIdentityKey!!.lowercase(), rotated.new.lowercase())
        // Bo's app takes the new keys and writes; Ada reads it from Bo.
        assertEquals(0, bo.engine.pinPeerKey(rotated.new, rotated.agreement, rotated.kem))
        bo.engine.sendMessageWithId(rotated.new, "Still here", IntArray(1))
        compose.onNodeWithTag(MainTab.Chats.tag).performClick()
        waitForText("Still here")
        // Ada's next message reaches Bo and is read there, with no reconnect: a fresh circuit to her new keys.
        tap("Bo")
        type("Back again")
        compose.onNodeWithContentDescription(ChatCopy.send).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { bo.events.any { it is CoreEvent.Message && String(it.contentHex.hexToBytes()!!) == "Back again" } }
        val back = bo.events.filterIsInstance<CoreEvent.Message>().single { String(it.contentHex.hexToBytes()!!) == "Back again" }
        bo.engine.sendReadReceipt(back.sender, back.messageId)
        waitFor { compose.onAllNodes(hasContentDescription(ChatCopy.read)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRotationCutShortIsFinishedAtTheNextStart() {
        onboard("Ada")
        // What a rotation stopped between its announcement and the switch leaves behind.
        val plan = graph.core.prepareRotation()!!
        graph.vault.storePendingRotationSeed(graph.core.takeRotationSeed()!!)
        assertTrue(graph.rotationStore.beginPending(plan, emptyList(), System.currentTimeMillis()))
        assertTrue(graph.rotationStore.markAnnouncing())
        graph.core.announceRotation(plan.links)
        restart()
        waitForText(MainTab.Chats.label)
        waitFor { graph.settings.ownIdentityKey == plan.newIdentity }
        waitFor { graph.connection.state.value == ConnectionState.CONNECTED }
        assertFalse(graph.rotationStore.announcing)
    }

    @Test
    fun resetIdentityWipesEverythingAndReturnsToOnboarding() {
        openSettings()
        // Bo, a contact, wrote, and Ada missed his call.
        val bo = peer("Bo")
        addContact(bo.card)
        assertEquals(0, bo.engine.pinPeerKey(graph.settings.ownIdentityKey!!, graph.settings.ownAgreementKey!!, null))
        bo.engine.sendMessageWithId(graph.settings.ownIdentityKey!!, "Hello Ada", IntArray(1))
        compose.onNodeWithTag(MainTab.Chats.tag).performClick()
        waitForText("Hello Ada")
        runBlocking {
            val id = graph.contacts.observeAll().first().single().id
            graph.callLog.record(id, CallEntry(CallDirection.INCOMING, CallResult.MISSED, 0), System.currentTimeMillis())
        }
        waitForText("Missed call")
        compose.onNodeWithTag(MainTab.Settings.tag).performClick()
        settle()
        tap(SettingsCopy.resetIdentity)
        waitForText(SettingsCopy.resetTitle)
        // A thread that dies while the wipe closes the store under the call log would end the app.
        val died = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> died += e }
        tapIn(SettingsCopy.reset)
        // The app starts itself anew in a new task, on a new graph over wiped data.
        val started = mutableListOf<Intent>()
        try {
            waitFor { started += startedActivities(); started.any { it.component?.className == MainActivity::class.java.name } }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), died.toList())
        assertFalse(graph.vault.hasSeed())
        assertEquals(null, graph.settings.ownIdentityKey)
        assertEquals(null, graph.pins.saved("wss://localhost:${relay.port}"))
        // The core no longer trusts Bo: his next knock is a request.
        assertEquals(0, engine.peerKeyState(bo.identity))
        val restart = started.last { it.component?.className == MainActivity::class.java.name }
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        ActivityScenario.launch<MainActivity>(restart).use { waitForText(OnboardingCopy.getStarted) }
    }

    @Test
    fun aWipeCutShortIsFinishedAtTheNextStart() {
        onboard("Ada")
        // A reset's first step, which a reset stopped midway leaves behind.
        assertTrue(graph.settings.beginWipe())
        restart()
        waitForText(OnboardingCopy.getStarted)
        waitFor { !graph.settings.wipePending }
        assertFalse(graph.vault.hasSeed())
        assertEquals(null, graph.pins.saved("wss://localhost:${relay.port}"))
    }

    @Test
    fun checkingForUpdatesEndsUnverifiedAndOffersNothing() {
        val fetched = listOf("/android/latest.json", "/android/latest.json.sig")
        // The launch check fetched the manifest and its signature, which the pinned key refuses.
        waitFor { updates.served.toList() == fetched }
        openSettings()
        updates.served.clear()
        tap(UpdateCopy.checkRow)
        waitForText(UpdateCopy.couldNotCheck)
        assertEquals(fetched, updates.served.toList())
        assertEquals(null, graph.updater.available.value)
        compose.onNodeWithText(UpdateCopy.title).assertDoesNotExist()
    }
}

/** Ada adds [card] on the Contacts tab by pasting it. */
fun AppHarness.addContact(card: String) {
    compose.onNodeWithTag(MainTab.Contacts.tag).performClick()
    settle()
    compose.onNodeWithTag("contacts.add").performClick()
    settle()
    tap("Paste JSON")
    compose.onNode(hasText("Contact code") and hasSetTextAction()).performTextInput(card)
    settle()
    tap("Parse JSON")
    waitFor { compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    tap("Save")
    waitForText("Contacts")
}


/** Server Settings from MainActivity: the relay, switching it, its identity, its problems. */
class RelayJobsTest : AppHarness() {
    @get:Rule
    val mainThread = MainThreadAnswer()

    private val relays = mutableListOf<Relay>()

    /** Another relay on this machine, closed after the test. */
    private fun relay(started: Relay = Relay.start()) = started.also { relays += it }

    @After
    fun closeRelays() = relays.forEach { it.close() }

    /** A relay taking the closed one's port, once that has let go of it. */
    private fun relayAgain(start: () -> Relay): Relay {
        repeat(50) {
            try {
                return relay(start())
            } catch (e: BindException) {
                Thread.sleep(100)
            }
        }
        return relay(start())
    }

    private fun connectedTo(r: Relay) = waitFor(20_000) {
        graph.settings.serverUrl == r.url && graph.connection.state.value == ConnectionState.CONNECTED
    }

    private fun tapWhenEnabled(text: String) {
        waitFor { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap(text)
    }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /** On Server Settings, its address field opened: [url] typed, saved and confirmed. */
    private fun switchByAddress(url: String) {
        // The field stays open after a switch that kept the screen up.
        if (compose.onAllNodes(hasText("Enter server details manually")).fetchSemanticsNodes().isNotEmpty()) {
            tap("Enter server details manually")
        }
        field("Server URL").performTextReplacement(url)
        tapWhenEnabled("Save & Reconnect")
        tap("Reconnect")
        waitFor { graph.settings.serverUrl == url }
    }

    /** Server Settings opened afresh from the Settings tab, where a switch returns to. */
    private fun serverSettings() {
        if (compose.onAllNodes(hasText("Show QR Code")).fetchSemanticsNodes().isEmpty()) back()
        tap("Server Settings")
        waitForText("Require a saved server identity")
    }

    private fun back() {
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    @Test
    fun theRelayShowsAndIsSwitchedByPastedInviteLinkOrAddress() {
        openSettings()
        tap("Server Settings")
        waitForText("localhost:${relay.port}")
        waitForText(relay.pin)
        waitForText(RelayPinCopy.sourceInvite)
        val pasted = relay()
        paste(pasted.invite)
        tap("Paste invite")
        tapWhenEnabled(RelayInviteCopy.confirmReplace)
        connectedTo(pasted)
        val linked = relay()
        openLink(linked.invite)
        tapWhenEnabled(RelayInviteCopy.confirmReplace)
        connectedTo(linked)
        // Opened again, the screen shows the relay now in use.
        serverSettings()
        waitForText("localhost:${linked.port}")
        val typed = relay()
        switchByAddress(typed.url)
        connectedTo(typed)
        // Saved on its first connection, and shown on the Settings tab it returned to.
        waitFor { graph.pins.saved("wss://localhost:${typed.port}")?.pin == typed.pin }
        waitForText(typed.url)
    }

    @Test
    fun strictModeAsksForTheIdentityAndAnEnteredOrConfirmedOneConnects() {
        openSettings()
        tap("Server Settings")
        tap("Require a saved server identity")
        val strict = relay()
        switchByAddress(strict.url)
        waitFor(20_000) { graph.connection.problem.value == RelayIdentityProblem.Required }
        serverSettings()
        waitForText(RelayIdentityProblem.Required.title)
        field("Identity").performTextInput(strict.pin)
        tap("Save identity")
        connectedTo(strict)
        waitForText(RelayPinCopy.sourceEntered)
        tap("Require a saved server identity")
        assertFalse(graph.pins.strict)
        // Saved on first connection until confirmed.
        val tofu = relay()
        switchByAddress(tofu.url)
        connectedTo(tofu)
        waitFor { graph.pins.saved("wss://localhost:${tofu.port}")?.pin == tofu.pin }
        serverSettings()
        waitForText(RelayPinCopy.sourceTofu)
        tap("Confirm identity")
        tap("Confirm")
        waitForText(RelayPinCopy.sourceEntered)
        assertEquals(true, graph.pins.saved("wss://localhost:${tofu.port}")?.rootedInEntry)
        // The scanner takes the identity from a QR code; this phone has no camera to grant.
        tap("Scan identity")
        waitForText("Scan server identity")
        waitForText("Grant camera access")
        tap("Close")
    }

    @Test
    fun aChangedRelayIdentityIsReportedAndBlocksReconnectingUntilItsNewIdentityIsEntered() {
        openSettings()
        relay.close()
        val changed = relayAgain { Relay.start(relay.port) }
        waitFor(20_000) { graph.connection.problem.value is RelayIdentityProblem.Changed }
        val problem = graph.connection.problem.value!!
        tap("Reconnect")
        Thread.sleep(1_500)
        settle()
        assertEquals(problem, graph.connection.problem.value)
        tap("Server Settings")
        waitForText(problem.title)
        waitForText(problem.body)
        field("Identity").performTextInput(changed.pin)
        tap("Save identity")
        connectedTo(changed)
        assertEquals(null, graph.connection.problem.value)
        assertEquals(changed.pin, graph.pins.saved("wss://localhost:${relay.port}")?.pin)
    }

    @Test
    fun reconnectFromSettingsConnectsAgainAfterTheRelayCameBack() {
        openSettings()
        relay.close()
        waitFor(20_000) { graph.connection.state.value == ConnectionState.DISCONNECTED }
        val again = relayAgain { relay.restart() }
        tap("Reconnect")
        connectedTo(again)
    }

    @Test
    fun thisRelaysInviteIsSharedAsCodeAndLink() {
        openSettings()
        tap("Server Settings")
        tap(RelayInviteCopy.share)
        waitFor { compose.onAllNodes(hasContentDescription(SettingsCopy.inviteCodeLabel)).fetchSemanticsNodes().isNotEmpty() }
        tap("Share the invite")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val shared = (chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link names this relay and its identity.
        val invite = graph.core.parseRelayInvite(shared)!!
        assertEquals(relay.url, invite.url)
        assertEquals(relay.pin, invite.pin)
    }
}