package net.peltetec.client.service

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.CoreEventDispatcher
import net.peltetec.client.core.RealCore
import net.peltetec.client.core.StatusKind
import net.peltetec.client.demo.DemoMode
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.background.AndroidServiceControl
import net.peltetec.client.service.background.BackgroundReceiving
import net.peltetec.client.service.background.ServiceControl
import net.peltetec.client.service.call.AndroidCallPlatform
import net.peltetec.client.service.call.CallAudio
import net.peltetec.client.service.call.CallController
import net.peltetec.client.service.call.CallLog
import net.peltetec.client.service.call.CallNotifications
import net.peltetec.client.service.call.ProximityLock
import net.peltetec.client.service.call.TelecomCalls
import net.peltetec.client.service.call.video.CallVideo
import net.peltetec.client.service.call.video.VideoCodecs
import net.peltetec.client.service.call.video.VideoSupport
import net.peltetec.client.service.keys.DeviceKeyStore
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.KeystoreAead
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.keys.SwkVault
import net.peltetec.client.service.keys.WrappedFiles
import net.peltetec.client.service.media.AacRecorderEngine
import net.peltetec.client.service.media.MediaGate
import net.peltetec.client.service.media.Thumbnails
import net.peltetec.client.service.media.VoiceNotes
import net.peltetec.client.service.media.VoicePlayer
import net.peltetec.client.service.media.VoiceRecorder
import net.peltetec.client.service.notify.AndroidNotificationPoster
import net.peltetec.client.service.notify.MessageNotifier
import net.peltetec.client.service.storage.DataPaths
import net.peltetec.client.service.storage.MediaFiles
import net.peltetec.client.service.storage.MediaVault
import net.peltetec.client.service.storage.MessageSealer
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.Purge
import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.service.storage.ShareTemp
import net.peltetec.client.service.storage.SharedPrefsStore
import net.peltetec.client.service.storage.StateKeyCaretaker
import net.peltetec.client.service.storage.StateRecordStore
import net.peltetec.client.service.storage.openDatabaseWithKey
import net.peltetec.client.service.update.UpdateChecker
import net.peltetec.client.service.update.UpdateController
import net.peltetec.client.ui.onboarding.OnboardingViewModel
import net.peltetec.client.util.AndroidClipboard
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.PublicClipboard
import net.peltetec.client.util.RLog

class AppGraph(
    val context: Context,
    coreOverride: CoreApi? = null,
    serviceControlOverride: ServiceControl? = null,
) {
    /**
     * Read through lambdas from other threads, so writes must be visible without a lock.
     */
    @Volatile
    private var inForeground = false

    /**
     * SupervisorJob: a failing child leaves appScope and its other children running.
     * Main.immediate runs without re-dispatch when already on the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Fixed once per graph; see the orphan media launch step.
     */
    private val launchedAtMs = System.currentTimeMillis()

    val paths = DataPaths.of(context)
    val kv = SharedPrefsStore(
        context.getSharedPreferences("peltetec_settings", Context.MODE_PRIVATE),
    )

    val settings = SettingsStore(kv)

    // Built on first use.
    val updater by lazy { UpdateController(context, settings) }

    val appearance = MutableStateFlow(settings.appearance)

    /**
     * These lambdas reach wiping and calls, which are declared further down. They must not be
     * invoked during construction: wiping is still null until its own line runs.
     */
    val background = BackgroundReceiving(
        settings,
        { DemoMode.blocksConnect(kv) },
        serviceControlOverride ?: AndroidServiceControl(context),
        { wiping.value },
        { calls.inCall },
    )

    /**
     * Every graph without coreOverride shares the one process core, so a second graph in the same
     * process reaches the same instance.
     */
    val core: CoreApi = coreOverride ?: processCore

    init {
        // This must stay below the core property. Kotlin runs initializers in textual order, so
        // any earlier use of core would still see it unassigned.
        MediaGate.install { i, data -> core.mediaCheck(i, data) }
        // Update signatures are checked through the core.
        UpdateChecker.installEd25519 { k, m, s -> core.verifyEd25519(k, m, s) }
    }

    val vault = IdentityVault(
        WrappedFiles(paths.keysDir),
        KeystoreAead(),
        freshInstall = paths::isFreshInstall,
    )

    val swkVault = SwkVault(
        WrappedFiles(paths.keysDir),
        denylist = { model -> kv.getBoolean("swk_sb_denylist_" + model) },
        markSbBroken = { model -> kv.putBoolean("swk_sb_denylist_" + model, true) },
    )

    val deviceKeys = DeviceKeyStore(paths.keysDir, DeviceKeyStore.PROCESS_LAUNCH_ID)

    val stateRecords = StateRecordStore(paths.stateDir)

    val sealer = MessageSealer(
        { swkVault.currentSwk() },
        { swkVault.legacyMode() },
        { (vault.loadOrCreateDek() as? SecretLoad.Present)?.bytes },
    )

    /**
     * Reseal failure counts are kept per key as decimal strings. A missing or unparsable count
     * reads as 0, and clearing writes null. A missing last rotation also reads as 0.
     */
    private val stateKeyCaretaker = StateKeyCaretaker(
        swkVault,
        stateRecords,
        core,
        sealer,
        { core.identityPubkey() ?: settings.ownIdentityKey },
        lastRotationOf = { kv.getString("swkLastRotation")?.toLongOrNull() ?: 0L },
        setLastRotation = { kv.putString("swkLastRotation", it.toString()) },
        resealFailuresOf = { key -> kv.getString("swkResealFailures" + key)?.toIntOrNull() ?: 0 },
        recordResealFailure = { key ->
            val failures = kv.getString("swkResealFailures" + key)?.toIntOrNull() ?: 0
            kv.putString("swkResealFailures" + key, (failures + 1).toString())
        },
        clearResealFailures = { key -> kv.putString("swkResealFailures" + key, null) },
    )

    val mediaFiles by lazy { MediaFiles(paths.mediaDir) }
    val mediaVault by lazy { MediaVault(mediaFiles, sealer) }
    val mediaMemory = MediaMemory()

    // The photo adapters commit a freshly seen photo through here.
    private val revealCommit: (ChatMessage, () -> Boolean) -> Boolean = { m, write ->
        runBlocking { commitReveal(m, write) }
    }
    private val thumbnails = Thumbnails(
        mediaVaultOf = { mediaVault },
        memory = mediaMemory,
        wipePending = { settings.wipePending },
        autoPreviewsOn = { settings.autoPreviews },
        commitReveal = revealCommit,
    )
    private val voiceNotes = VoiceNotes(
        mediaVaultOf = { mediaVault },
        memory = mediaMemory,
        playerOf = { voicePlayer },
        wipePending = { settings.wipePending },
    )
    val shareTemp = ShareTemp(File(context.cacheDir, "share")) {
        core.sanitiseFileName(it)
    }
    private val recorderLazy = lazy {
        VoiceRecorder(AacRecorderEngine(context), appScope)
    }
    /**
     * The stopIf and stopAll hooks are set only when the player is first built. Before that, media
     * memory has no player to stop.
     */
    private val playerLazy = lazy {
        val player = VoicePlayer(
            appScope,
            { mediaVault },
            mediaMemory::claim,
            { settings.wipePending },
        )
        // Media memory stops playback through the player once it exists.
        mediaMemory.stopIf = { id -> player.stopIf(id) }
        mediaMemory.stopAll = { player.stop() }
        player
    }

    private val dispatcher = CoreEventDispatcher(
        deviceKeys::sign,
        stateRecords::write,
    )

    // Every store bound to the one open database, opened, closed and reopened together.
    private val stores: Reopenable<Stores> = Reopenable(
        {
            // Records the thread that opened the stores on every open, including reopen.
            storesOpenThread = Thread.currentThread()
            Stores(openDatabaseWithKey(context, paths, vault))
        },
        { it.db.close() },
        { it.db.isOpen },
    )

    /** The room store plus everything bound to it. */
    inner class Stores(val db: PelteTecDatabase) {
        val purge = Purge(db)
        val messages = MessageStore(db, sealer, purge)
        val contacts = ContactService(db, core, purge = purge)
        val requests = RequestService(db, core, contacts, messages, sealer, purge)
    }

    // Pins and relay URLs are compared by the core's canonical origin.
    val pins = RelayPinStore(kv) { core.canonicalOrigin(it) }
    val policy = RelayUrlPolicy({ core.canonicalOrigin(it) }, true)

    private val clipboard = PublicClipboard(AndroidClipboard(context), appScope)

    val rotationStore = OwnRotationStore(kv, sealer)

    val ownKeys = OwnKeyRotation(
        core,
        rotationStore,
        vault,
        // New own keys installed: drop the old state, store the keys, replace the device key.
        { ik, ak ->
            core.clearState()
            // A failed state wipe is only logged; the new keys are stored regardless.
            if (!stateRecords.wipe()) {
                RLog.w(LogEvent.STATE_STORE_UNAVAILABLE)
            }
            settings.ownIdentityKey = ik
            settings.ownAgreementKey = ak
            // The old device key is replaced only if it could be deleted. Otherwise it stays in
            // use and a warning is logged.
            if (deviceKeys.delete()) {
                // A failure to create the new key is swallowed here; deviceKeyUsable tries
                // loadOrCreate again on connect.
                runCatching { deviceKeys.loadOrCreate() }
            } else {
                RLog.w(LogEvent.DEVICE_KEY_UNAVAILABLE)
            }
            // Cleared so the device card is rebuilt for the new key.
            settings.ownDeviceKeyCard = null
        },
        wipePendingOf = { settings.wipePending },
    )

    /**
     * The same object as ownKeys, held through the narrower OwnRotation type.
     */
    private val ownRotation: OwnRotation = ownKeys

    val ownCard = OwnCard(
        core,
        settings,
        vault,
        deviceKeys::publicKey,
        ownRotation,
        deviceKeys::signingKey,
    )

    init {
        // The keyChanges hooks are lambdas, so keyChanges, built later, is only read when the
        // dispatcher fires them.
        deviceKeys.onReplaced = { OwnDeviceCard.deviceKeyReplaced(settings) }
        dispatcher.onQueued = { keyChanges.rotationArrived(it) }
        dispatcher.onDropped = { keyChanges.rotationDropped(it) }
    }

    val connection = ConnectionService(
        core = core,
        dispatcher = dispatcher,
        settings = settings,
        pins = pins,
        policy = policy,
        vault = vault,
        deviceKeyUsable = { runCatching { deviceKeys.loadOrCreate() }.getOrNull() != null },
        stateRecords = stateRecords,
        sealer = sealer,
        contactPins = { contacts.pinSnapshot(keyChanges.rotatingAway()) },
        ownDeviceCard = { ownCard.refreshDeviceCard() },
        applyVideoConfig = { applyVideoConfigAtInit() },
        swapOwed = { ownKeys.owedAfterResume() },
        rotationConfig = { rotationStore.rotationConfig() },
        identityVersion = { rotationStore.identityVersion },
        swk = stateKeyCaretaker::tick,
        inForeground = { inForeground },
        connectBlocked = { DemoMode.blocksConnect(kv) },
        backgroundEngaged = { background.keepsConnection() },
    )

    val notifier = MessageNotifier(
        AndroidNotificationPoster(context),
        { settings.notificationPreview },
        { inForeground },
        { background.eligible() },
    )
    val chatToOpen = MutableStateFlow<String?>(null)

    private val timers = TimerStore(kv)
    private val saveNotice = SaveNoticePolicy(kv, timers)

    val disappearing = DisappearingMessages(
        store = { messages }, // lazy: the room store
        timers = timers,
        mediaFilesOf = { mediaFiles },
        memory = mediaMemory,
        shareTemp = shareTemp,
        forgetState = { id -> core.forgetMessage(id) },
        wipePending = { settings.wipePending },
        connected = { connection.state.value == ConnectionState.CONNECTED },
        // Expired rows, grouped per contact, clear their notifications.
        onRemoved = { rows ->
            notifier.rowsRemoved(rows.groupBy({ it.contactId }, { it.id }).mapValues { it.value.toSet() })
        },
    )

    val chat = ChatService(
        core = core,
        contacts = { contacts },
        store = { messages },
        connected = { connection.state.value == ConnectionState.CONNECTED },
        disappearing = disappearing,
        mediaOf = { mediaVault },
        wipePending = { settings.wipePending },
        autoPreviewsOn = { settings.autoPreviews },
        shownComposer = { composer -> DemoMode.shownComposer(kv, composer) },
        onIncoming = { contact, message -> notifier.post(contact, message) },
        onChatOpened = notifier::chatOpened,
    )

    val callLog = CallLog(
        messageStore = { messages },
        disappearingSecs = { disappearing.outgoingSecs(it) },
        settings = settings,
    )

    val callNotifications = CallNotifications(context)

    val telecom by lazy { TelecomCalls(context, appScope) }

    /**
     * Read on every call through the audio lambda, so replacing it affects the next call's audio
     * only.
     */
    private var callAudioFactory: () -> CallAudio = { CallAudio(core) }

    private val callVideoLazy = lazy {
        CallVideo(context, core, videoSupport, appScope)
    }

    /**
     * drainEvents refers back to calls; this works only because the lambda runs after the lazy
     * value is set.
     */
    val calls: CallController by lazy {
        CallController(
            core = core,
            scope = appScope,
            ioDispatcher = Dispatchers.IO,
            placementEligible = { contacts.placementEligible(it) },
            callerAnswerReady = { areKeysReadyFor(it) },
            callLog = callLog,
            platform = AndroidCallPlatform(
                context = context,
                telecom = telecom,
                notifications = callNotifications,
                audio = { callAudioFactory() },
                proximity = ProximityLock(context),
                scope = appScope,
                ensureConnected = { connection.ensureConnected() },
                drainEvents = { calls.drainEvents() },
                contactName = { id, fallback -> contacts.nameOf(id) ?: fallback },
                inForeground = { inForeground },
            ),
            video = callVideo,
        )
    }
    /**
     * Separate supervisor scopes on IO: one failed recovery or key-change job does not cancel its
     * siblings or appScope.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val keyChangesScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val recovery = SessionRecovery(
        core,
        { contacts },
        { messages },
        chat::sendSessionReset,
        { delayMs, block ->
            recoveryScope.launch {
                // The block runs only after the delay, and is dropped if recoveryScope is
                // cancelled first.
                delay(delayMs)
                block()
            }
        },
        recoveryScope,
        keyEventTimes = { messages.keyEventTimes(it) },
    )

    private val safety = SafetyNumbers(
        core = core,
        contacts = { contacts },
        settings = settings,
    )

    val keyChanges = KeyChanges(
        core,
        { contacts },
        { messages },
        chat::openChatId,
        chat::postKeyNotice,
        { requests.contactsLock },
        keyChangesScope,
    )

    private val rescan = ContactRescan(requests = { requests })

    private val contactDeletion = ContactDeletion(
        contacts = { contacts },
        messages = { messages },
        purge = { purge },
        core = core,
        mediaFiles = { mediaFiles },
        memory = mediaMemory,
        shareTemp = shareTemp,
        timers = timers,
        afterDrop = { id -> chat.contactDeleted(id); notifier.chatCleared(id) },
        hasRepoLock = { requests.contactsLock },
    )

    val inbox = RelayInviteInbox { core.parseRelayInvite(it) }

    val relaySwitchError = MutableStateFlow<String?>(null)

    private val mainInvites = RelayInviteController(
        decode = { core.parseRelayInvite(it) },
        activeUrl = { settings.serverUrl ?: "" },
        pins = pins,
        commitSwitch = { invite, decision ->
            if (RelayInviteApply.commitPin(invite, decision, pins) { relaySwitchError.value = null }) {
                switchRelayNow(invite.url)
            }
        },
    )

    val wipe = AccountWipe(
        settings = settings,
        steps = AccountWipe.liveSteps(
            context = context,
            paths = paths,
            core = core,
            corePins = { AccountWipe.corePinsOf(stores.get().db) },
            stopProtocol = {
                // Nothing to purge when the stores were never opened.
                stores.peek()?.let { open ->
                    try {
                        open.purge.deleteEverything()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.WIPE_STEP_FAILED)
                    }
                }
                stores.closeForWipe()
            },
            mediaFiles = { mediaFiles },
            shareTemp = shareTemp,
            stateRecords = stateRecords,
            vault = vault,
            rotationStore = rotationStore,
            wipeKeys = deviceKeys::delete,
            wipePins = pins::wipe,
            settings = settings,
            wipeSwkAliases = { swkVault.deleteAllGenerationAliases() },
        ),
        onCommitted = { stores.reopen() },
    )

    val identityCreator = IdentityCreator(
        core,
        vault,
        settings,
        { settings.wipePending },
        { wipe.finishPending() },
    )
    internal val launchWipe = LaunchWipeGate()
    private val launchCounted = AtomicBoolean(false)
    val wiping = MutableStateFlow(false)
    val onboardingFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            OnboardingViewModel(
                core = core,
                creator = identityCreator,
                settings = settings,
                pins = pins,
                policy = policy,
                connection = connection,
                repoScope = appScope,
            ) as T
    }

    // Named stages a core event is routed through.
    private val routeStages: List<Pair<String, suspend (CoreEventDispatcher.Stamped) -> Unit>> =
        listOf<Pair<String, suspend (CoreEventDispatcher.Stamped) -> Unit>>(
            "connection" to { stamped -> connection.onEvent(stamped.event) },
            "calls" to { stamped ->
                val event = stamped.event
                // Only events from the current stamp drain the call queue; stale ones are ignored.
                if (event is CoreEvent.Status && event.kind == StatusKind.CALL_EVENTS && stamped.isCurrent) {
                    calls.drainEvents()
                }
            },
            "requests" to { stamped -> routeRequest(stamped.event, { stamped.isCurrent }) },
            "keyChanges" to { stamped -> keyChanges.onEvent(stamped.event, { stamped.isCurrent }) },
            "ownKeys" to { stamped ->
                val event = stamped.event
                if (event is CoreEvent.CircuitEstablished && stamped.isCurrent) {
                    RLog.d(LogEvent.DIAG_CIRCUIT_UP)
                    // Moves onto IO so the circuit work does not run on the caller's dispatcher.
                    withContext(Dispatchers.IO) { ownKeys.onCircuitEstablished(event) }
                }
            },
            "chat" to { stamped -> chat.onEvent(stamped.event, { stamped.isCurrent }) },
            "recovery" to { stamped -> recovery.onEvent(stamped.event, { stamped.isCurrent }) },
        )

    // Named steps run at launch.
    private val launchSteps: List<Pair<String, suspend () -> Unit>> =
        listOf<Pair<String, suspend () -> Unit>>(
            "wipe" to { wipe.resumeIfPending() },
            "stores" to { warmStores() },
            "share" to { shareTemp.removeAll() },
            "rotation" to {
                // While a wipe is pending, rotation is not resumed; the wipe step above runs
                // first.
                if (!settings.wipePending) {
                    ownKeys.resumeAtLaunch()
                }
            },
            "sends" to {
                // Launch steps that touch messages run only after onboarding, when the stores hold
                // an account. Failures are logged so later steps still run.
                if (settings.onboardingComplete) {
                    try {
                        chat.recoverInterruptedSends()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.SEND_RECOVERY_FAILED)
                    }
                }
            },
            "orphanRows" to {
                if (settings.onboardingComplete) {
                    try {
                        messages.purgeOrphans()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.ORPHAN_ROWS_FAILED)
                    }
                }
            },
            "expiry" to {
                if (settings.onboardingComplete) {
                    disappearing.appLaunched()
                }
            },
            "orphanMedia" to {
                if (settings.onboardingComplete) {
                    // launchedAtMs is fixed at construction, so every sweep in this process uses
                    // the same cutoff.
                    disappearing.sweepOrphanMedia(launchedAtMs)
                }
            },
        )

    // One IO thread at a time.
    private val coverIo: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Replaceable only until videoSupport is first read; after that the lazy value is fixed for
     * the graph's life.
     */
    internal var videoProbe: () -> VideoSupport = { VideoCodecs.probe(context) }
    val videoSupport: VideoSupport by lazy { videoProbe() }

    private var network = NetworkWatch(true)

    companion object {
        /** Shared across every `AppGraph` in one process; lazy, so a graph built with
         *  `coreOverride` never creates it. */
        private val processCore: CoreApi by lazy { RealCore.guardedSoleInstance() }
    }
}
