package net.peltetec.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreConfig
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.CoreEventDispatcher
import net.peltetec.client.core.RealCore
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.OnboardingCopy
import net.peltetec.client.model.RelayInviteCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.stubs.AndroidKeyStoreStandIn
import net.peltetec.client.stubs.CoreEngine
import net.peltetec.client.stubs.Relay
import net.peltetec.client.stubs.ShadowPelteTecCore
import net.peltetec.client.ui.MainTab
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * The app as a person starts it, for the job tests: `PelteTecApplication` and `MainActivity`
 * through [compose], with the relay stand-in in-process ([relay]), the key-store stand-in, and a
 * fresh install and core in every test. Extend it and drive the screens:
 *
 * ```
 * class ChatJobTest : AppHarness() {
 *     @Test
 *     fun aMessageArrives() {
 *         onboard("Ada")               // created, joined, contact step skipped, connected
 *         val bo = peer("Bo")          // the other phone, connected to the same relay
 *         // As Ada: the screens (tap, waitForText, compose), e.g. adding bo.card, Bo's contact
 *         // card as the app scans or pastes it. As Bo: bo.engine, and what reached Bo, bo.events.
 *         waitFor { bo.events.any { it is CoreEvent.Message } }
 *     }
 * }
 * ```
 *
 * The onboarding steps one by one: [createIdentity], [joinRelay] (pasting the relay's invite),
 * [skipContact]. [openLink] delivers a link as the system does; [restart] starts the app again on
 * its data, as a new process would. A [Peer] is a `CoreEngine` with its own identity; it shows the
 * app's safety number once it has pinned the app's keys (`bo.engine.pinPeerKey`).
 *
 * Robolectric keeps statics from one test to the next; the set-up and teardown give each test what
 * a new process has (a core not yet initialised, ProcessLifecycleOwner in the background and
 * following this test's activities).
 */
@RunWith(AndroidJUnit4::class)
// A phone's screen; Robolectric's default one is too short for some steps.
@Config(qualifiers = "w412dp-h915dp")
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
abstract class AppHarness {
    companion object {
        // Before the application is built: the graph opens its key store as it starts.
        @BeforeClass
        @JvmStatic
        fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    val relay: Relay = Relay.start()
    val compose = createAndroidComposeRule<MainActivity>()
    private val peers = mutableListOf<Peer>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            freshCore()
            // A phone creates the manifest's providers as the process starts, Robolectric doesn't:
            // androidx.startup's starts ProcessLifecycleOwner, which the graph follows, and a
            // FileProvider forgets the roots it cached for an earlier test's folders.
            InstrumentationRegistry.getInstrumentation().runOnMainSync {
                val context = ApplicationProvider.getApplicationContext<Context>()
                context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
                    Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
                }
            }
        }

        override fun after() {
            compose.runOnUiThread { graph.shutdown() }
            peers.forEach { it.close() }
            relay.close()
            // The last activity is gone: ProcessLifecycleOwner's timer moves the process to the
            // background.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        }
    }).around(compose)

    // What a new process has: the one NativeCore not yet initialised, over a new engine.
    private fun freshCore() {
        RealCore.guardedSoleInstance().disconnect()
        ShadowPelteTecCore.reset()
    }

    val graph: AppGraph get() = ApplicationProvider.getApplicationContext<PelteTecApplication>().graph

    // The main thread runs what is posted to it meanwhile (the graph's coroutines), as on a phone;
    // the time allowed is a busy CI machine's.
    fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }
    } catch (e: ComposeTimeoutException) {
        // What the screen showed instead, and where the main thread was.
        val main = Looper.getMainLooper().thread.stackTrace.joinToString("\n  at ", "main thread:\n  at ")
        throw AssertionError(e.message + "\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) + "\n" + main, e)
    }

    fun waitForText(text: String) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the screens catch up with what happened, then with the main thread's work. */
    fun settle() {
        compose.mainClock.advanceTimeByFrame()
        compose.waitForIdle()
    }

    /** Taps what shows [text], by its click action: a layout still moving can't make it miss. */
    fun tap(text: String) {
        // Once it shows: a screen still on its way would otherwise make the tap fail.
        waitForText(text)
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** Types into the one text field shown. */
    fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        settle()
    }

    /** From the welcome step to the relay step, with a new identity under [name]. */
    fun createIdentity(name: String) {
        waitForText(OnboardingCopy.getStarted)
        tap(OnboardingCopy.getStarted)
        type(name)
        tap(OnboardingCopy.next)
        waitForText(OnboardingCopy.ready)
        tap(OnboardingCopy.next)
    }

    fun paste(text: String) = ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))

    /** Joins [relay] by pasting its invite and confirming it; onboarding then asks for a contact. */
    fun joinRelay() {
        paste(relay.invite)
        tap("Paste Invite")
        waitForText(RelayInviteCopy.confirmJoin)
        tap(RelayInviteCopy.confirmJoin)
        waitForText("I'll do this later")
    }

    /** Skips the contact step, which finishes onboarding with the first connect. */
    fun skipContact() {
        tap("I'll do this later")
        waitForText(MainTab.Chats.label)
    }

    /** Onboarded as [name] on [relay] and connected, on the main tabs. */
    fun onboard(name: String) {
        createIdentity(name)
        joinRelay()
        skipContact()
        waitFor { graph.connection.state.value == ConnectionState.CONNECTED }
    }

    /** An ACTION_VIEW intent for [link], delivered to the running MainActivity. */
    fun openLink(link: String) = compose.activityRule.scenario.onActivity {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /** The app started again on the same data: a new graph, as after a new process, and a new activity. */
    fun restart() {
        // The old process's screens go first: left up, they would read the old graph's closed stores.
        compose.runOnUiThread { compose.activity.setContent {} }
        compose.waitForIdle()
        compose.runOnUiThread {
            ApplicationProvider.getApplicationContext<PelteTecApplication>().rebuildGraph()
            // A new process has no view models; recreate() would keep them.
            compose.activity.viewModelStore.clear()
            // Before the new graph first reaches the core, which happens off this turn of the main thread.
            freshCore()
        }
        compose.activityRule.scenario.recreate()
    }

    /** A second phone named [name], connected to [relay]. */
    fun peer(name: String) = Peer(name).also { peers += it }

    inner class Peer(val name: String) {
        val engine = CoreEngine()
        private val scope = CoroutineScope(Dispatchers.IO)

        /** What the core reports to this phone, in order. */
        val events = CopyOnWriteArrayList<CoreEvent>()
        private val seed = ByteArray(64).also { engine.generateIdentitySeed(it) }
        val identity: String = engine.getIdentityPubkey()!!
        val agreement: String = engine.getAgreementPubkey()!!

        /** Its contact card, as the app scans or pastes it. */
        val card = ContactCard.payload(name, identity, agreement, engine.getKemPubkey(), engine.getBundleSignature())

        init {
            val dispatcher = CoreEventDispatcher({ null }, { _, _ -> 0 })
            scope.launch { dispatcher.events.collect { events += it } }
            engine.registerHandler(dispatcher)
            engine.connectWithSeed(CoreConfig(relay.url, name, relay.pin).toJson(), seed)
        }

        /** The safety number this phone shows for the app, once it has pinned the app's keys. */
        fun safetyNumber(): String? =
            engine.safetyNumber(graph.settings.ownIdentityKey!!, identity, agreement)

        fun close() {
            engine.close()
            scope.cancel()
        }
    }
}
