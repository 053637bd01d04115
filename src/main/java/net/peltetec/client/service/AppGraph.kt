/*
 * Builds and wires the client's services around one CoreApi: settings and key vaults, the
 * reopenable Room stores, media, calls, connection, notifications, wipe and launch logic. Core
 * events come from CoreEventDispatcher.stampedEvents; start() collects them and route() passes
 * each event through routeStages in fixed order. The process lifecycle observer and the
 * default-network callback installed by watchAppAndNetwork drive the foreground flag, the
 * cover-traffic and keepalive settings, and delayed reconnects. On stop, a 25 s grace runs through
 * closeAfterBackgroundGrace unless a later start cancels it. Launch work waits on launchWipe, so a
 * wipe left over from an earlier process finishes before anything reconnects.
 */
package net.peltetec.client.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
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
import net.peltetec.client.model.db.ContactEntity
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

// How often to recheck for in-flight work during the grace.
private const val BACKGROUND_POLL_MS = 500L

// Waits while `hasInFlight` reports work, checking every BACKGROUND_POLL_MS and for at most `graceMs`, then calls
// `close`. An idle caller closes at once.
internal suspend fun closeAfterBackgroundGrace(
    hasInFlight: () -> Boolean,
    graceMs: Long,
    close: suspend () -> Unit,
) {
    // Counts polled time rather than wall time, and adds one poll per loop after the delay. With
    // graceMs 1200 and work always in flight, the loop waits at 0, 500 and 1000, so the total is
    // 1500 ms: the wait can overrun the grace by up to one poll.
    var waited = 0L
    // When graceMs is zero or negative, hasInFlight is never called and close runs at once.
    while (waited < graceMs && hasInFlight()) {
        delay(BACKGROUND_POLL_MS)
        // Work still in flight when the grace runs out does not stop close.
        waited += BACKGROUND_POLL_MS
    }
    // If the coroutine is cancelled during delay, delay throws and close is skipped. This is how
    // graceJob.cancel() keeps the connection open.
    close()
}

/**
 * coreOverride replaces the shared processCore and serviceControlOverride replaces
 * AndroidServiceControl. Property initializers run top to bottom, so a value can be used directly
 * only below its declaration; lambdas may refer to later properties because they read them only
 * when invoked.
 */
class AppGraph(
    val context: Context,
    coreOverride: CoreApi? = null,
    serviceControlOverride: ServiceControl? = null,
) {
    /**
     * Written only by the lifecycle observer, but read from lambdas that run on IO and coverIo
     * threads, such as the notifier, the connection's foreground check and applyCoverTraffic.
     */
    @Volatile
    private var inForeground = false

    /**
     * Holds the thread that most recently ran the stores' open block; it is set again on every
     * open and reopen.
     */
    @Volatile
    internal var storesOpenThread: Thread? = null

    /**
     * Kept so that shutdown can unregister the same callback object.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set to true on the first onStart that gets past the onboarding check. From then on, onStart
     * runs syncOnStart and skips the first-launch display-name check.
     */
    private var launched = false
    /**
     * Holds the pending delayed networkRestored or networkLost from networkChanged. Each network
     * change replaces it, and stop, service stop and shutdown cancel it.
     */
    private var networkJob: Job? = null
    /**
     * Set by watchAppAndNetwork; shutdown removes the observer from the lifecycle and clears this
     * field.
     */
    internal var lifecycleObserver: DefaultLifecycleObserver? = null
        private set
    /**
     * Set to elapsedRealtime at each onStop and cleared at the next onStart. Before the first stop
     * it is null, so foregroundCheck receives no time away and only checks the connection.
     */
    private var backgroundSinceMs: Long? = null
    /**
     * At most one grace runs at a time: startBackgroundGrace cancels the old job before launching
     * a new one, and onStart cancels it and sets it to null.
     */
    private var graceJob: Job? = null

    /**
     * Increases only when background.serviceStarted() accepts the start.
     */
    internal var backgroundStarts = 0

    // The launch steps run once, on the first start that resumes the connection.
    private val launchStepsOwed = AtomicBoolean(true)

    /**
     * The SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs
     * launches made from the main thread without a dispatch until they first suspend. shutdown
     * cancels this scope last among the scopes.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Wall-clock time at graph construction, handed to the orphan-media launch step.
     */
    private val launchedAtMs = System.currentTimeMillis()

    val paths = DataPaths.of(context)
    /**
     * One private preferences file holds the settings, the swk rotation bookkeeping, the SwkVault
     * denylist flags, demo mode, timers and relay pins.
     */
    val kv = SharedPrefsStore(
        context.getSharedPreferences("peltetec_settings", Context.MODE_PRIVATE),
    )

    val settings = SettingsStore(kv)

    // Built on first use.
    val updater by lazy { UpdateController(context, settings) }

    /**
     * Seeded from settings once, at construction.
     */
    val appearance = MutableStateFlow(settings.appearance)

    /**
     * The lambdas are evaluated on every call. The last one reads calls.inCall, which builds the
     * lazy CallController the first time it is evaluated.
     */
    val background = BackgroundReceiving(
        settings,
        { DemoMode.blocksConnect(kv) },
        serviceControlOverride ?: AndroidServiceControl(context),
        { wiping.value },
        { calls.inCall },
    )

    /**
     * Resolved before the init block below, which installs hooks that call it. Every property that
     * captures core must be declared after this line.
     */
    val core: CoreApi = coreOverride ?: processCore

    init {
        // Installs a global MediaGate hook that routes media checks to this graph's core.
        MediaGate.install { i, data -> core.mediaCheck(i, data) }
        // Update signatures are checked through the core.
        UpdateChecker.installEd25519 { k, m, s -> core.verifyEd25519(k, m, s) }
    }

    /**
     * storedDataMayExist tells the vault, through vaultMayHoldUserData over the same paths,
     * whether user data may already be on disk.
     */
    val vault = IdentityVault(
        WrappedFiles(paths.keysDir),
        KeystoreAead(),
        storedDataMayExist = { vaultMayHoldUserData(paths) },
    )

    // SwkVault prefixes the denylist key itself.
    val swkVault = SwkVault(
        WrappedFiles(paths.keysDir),
        denylisted = { key -> kv.getBoolean(key) },
        denylist = { key -> kv.putBoolean(key, true) },
    )

    /**
     * The keys live in keysDir, the same directory the two vaults use.
     */
    val deviceKeys = DeviceKeyStore(paths.keysDir, DeviceKeyStore.PROCESS_LAUNCH_ID)

    /**
     * Written by the dispatcher and by the state key caretaker, and wiped when new own keys are
     * installed.
     */
    val stateRecords = StateRecordStore(paths.stateDir)

    /**
     * All three suppliers are read at use time. The DEK is passed only when the vault reports
     * SecretLoad.Present; any other result gives null.
     */
    val sealer = MessageSealer(
        { swkVault.currentSwk() },
        { swkVault.legacyMode() },
        { (vault.loadOrCreateDek() as? SecretLoad.Present)?.bytes },
    )

    /**
     * Keeps its bookkeeping in kv. swkLastRotation is stored as a decimal string and reads as 0
     * when absent or unparsable. Each key has a reseal failure counter under swkResealFailures
     * plus the key: a stored "2" becomes "3" after one more failure, and writing null clears it.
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

    /**
     * Lazy, so the media directory is not touched until the first use. The vaultOf and mediaOf
     * lambdas below put that use off until it is needed.
     */
    val mediaFiles by lazy { MediaFiles(paths.mediaDir) }
    val mediaVault by lazy { MediaVault(mediaFiles, sealer) }
    /**
     * One instance is shared by thumbnails, voice notes, disappearing messages, contact deletion
     * and the voice player.
     */
    val mediaMemory = MediaMemory()

    // The photo adapters commit a freshly seen photo through here.
    val revealCommit: (ChatMessage, () -> Boolean) -> Boolean = { m, write ->
        runBlocking(block = RevealCommitBlock(this, m, write))
    }
    /**
     * The wipeOwed and autoPreviews flags are read from settings on every call, so changes take
     * effect without rebuilding.
     */
    val thumbnails = Thumbnails(
        vaultOf = { mediaVault },
        memory = mediaMemory,
        wipeOwed = { settings.wipePending },
        autoPreviews = { settings.autoPreviews },
        commit = revealCommit,
    )
    /**
     * The player lambda puts off building VoicePlayer, and the player hooks it installs, until a
     * voice note first asks for it.
     */
    val voiceNotes = VoiceNotes(
        vaultOf = { mediaVault },
        memory = mediaMemory,
        player = { voicePlayer },
        wipeOwed = { settings.wipePending },
    )
    /**
     * Files are kept under cacheDir/share, and their names go through the core's sanitiser.
     */
    val shareTemp = ShareTemp(File(context.cacheDir, "share")) {
        core.sanitiseFileName(it)
    }
    /**
     * Kept as a Lazy object so that onStop, shutdown and reset can call isInitialized() and avoid
     * building a recorder only to cancel it.
     */
    private val recorderLazy = lazy {
        VoiceRecorder(AacRecorderEngine(context), appScope)
    }
    val voiceRecorder: VoiceRecorder by recorderLazy
    /**
     * Building the player also installs mediaMemory's stop hooks. Until then, this code has not
     * set stopIf or stopAll.
     */
    private val playerLazy = lazy {
        val player = VoicePlayer(
            appScope,
            PlayerLazyOut(this),
            PlayerLazyIsCurrent(mediaMemory),
            PlayerLazyWipePending(this),
        )
        // Media memory stops playback through the player once it exists.
        mediaMemory.stopIf = StopPlayerIfLambda(this, player)
        mediaMemory.stopAll = StopPlayerLambda(this, player)
        // The player is returned after both hooks capture it, so every later stop reaches this
        // same instance.
        player
    }
    val voicePlayer: VoicePlayer by playerLazy

    /**
     * Stamped events are signed with the device key and written to the state records. The onQueued
     * and onDropped hooks are attached in the later init block.
     */
    val dispatcher = CoreEventDispatcher(
        deviceKeys::sign,
        stateRecords::write,
    )

    // Every store bound to the one open database, opened, closed and reopened together.
    private val stores: Reopenable<Stores> = Reopenable(
        {
            // Runs on every open and every reopen, so it always names the latest opener.
            storesOpenThread = Thread.currentThread()
            // The database key comes from the vault, so the stores can open only after the vault
            // can supply it.
            Stores(openDatabaseWithKey(context, paths, vault))
        },
        storesCloseForWipe,
        storesClose,
    )

    /** The room store plus everything bound to it. */
    inner class Stores(val db: PelteTecDatabase) {
        // Built first because the three stores below each take it; all four share one database.
        val purge = Purge(db)
        val messages = MessageStore(db, sealer, purge)
        val contacts = ContactService(db, core, purge = purge)
        // Takes contacts and messages from the same Stores instance, so a reopen replaces all of
        // them together.
        val requests = RequestService(db, core, contacts, messages, sealer, purge)
    }

    /**
     * These getters call stores.get() on every access, so a reopened database is picked up.
     */
    val db: PelteTecDatabase get() = stores.get().db

    /**
     * Like db, each read goes through stores.get(), which warmStores uses to open the database.
     */
    val purge: Purge get() = stores.get().purge

    val messages: MessageStore get() = stores.get().messages

    val contacts: ContactService get() = stores.get().contacts

    val requests: RequestService get() = stores.get().requests

    /** True once the wipe has closed the stores; a direct reset never reopens them. */
    val storesClosedForWipe: Boolean get() = stores.closedForWipe

    // Pins and relay URLs are compared by the core's canonical origin.
    val pins = RelayPinStore(kv) { core.canonicalOrigin(it) }
    /**
     * Shares canonicalOrigin with pins, so pins and relay URLs are compared in the same form.
     */
    val policy = RelayUrlPolicy({ core.canonicalOrigin(it) }, true)

    /**
     * Bound to appScope. shutdown calls clearIfOurs.
     */
    val clipboard = PublicClipboard(AndroidClipboard(context), appScope)

    /**
     * Sealed with the same sealer as messages.
     */
    internal val rotationStore = OwnRotationStore(kv, sealer)

    val ownKeys = OwnKeyRotation(
        core,
        rotationStore,
        vault,
        // New own keys installed: drop the old state, store the keys, replace the device key.
        { ik, ak ->
            core.clearState()
            // The core state is cleared first. A failed state-record wipe is only logged, and the
            // install carries on.
            if (!stateRecords.wipe()) {
                RLog.w(LogEvent.STATE_STORE_UNAVAILABLE)
            }
            // The new identity and agreement keys are saved before the device key is replaced.
            settings.ownIdentityKey = ik
            settings.ownAgreementKey = ak
            // The device key is recreated only after a successful delete. If the delete fails, the
            // old key stays and a warning is logged.
            if (deviceKeys.delete()) {
                // A failure to create the new key is swallowed here; the deviceKey check tries
                // loadOrCreate again on connect.
                runCatching { deviceKeys.loadOrCreate() }
            } else {
                RLog.w(LogEvent.DEVICE_KEY_UNAVAILABLE)
            }
            // Cleared in every case; onConnected later calls ownCard.refreshDeviceCard().
            settings.ownDeviceKeyCard = null
        },
        wipeOwed = { settings.wipePending },
    )

    /**
     * The same object as ownKeys, passed to OwnCard under its OwnRotation type.
     */
    private val ownRotation: OwnRotation = ownKeys

    val ownCard = OwnCard(
        core,
        settings,
        vault,
        OwnCardLoadOrCreate(deviceKeys),
        ownRotation,
        OwnCardStoredPublic(deviceKeys),
    )

    /**
     * These lambdas read keyChanges, declared further down, only when they are invoked.
     */
    init {
        // Whenever the device key is replaced, the own device card in settings is reset through
        // OwnDeviceCard.
        deviceKeys.onReplaced = { OwnDeviceCard.deviceKeyReplaced(settings) }
        dispatcher.onQueued = { keyChanges.rotationArrived(it) }
        dispatcher.onDropped = { keyChanges.rotationDropped(it) }
    }

    /**
     * deviceKey is true only when loadOrCreate neither throws nor returns null. pinSnapshot leaves
     * out the identities that keyChanges reports as rotating away. onInitialized pushes the video
     * config synchronously.
     */
    val connection: ConnectionService = ConnectionService(
        core = core,
        dispatcher = dispatcher,
        settings = settings,
        pins = pins,
        policy = policy,
        vault = vault,
        deviceKey = { runCatching { deviceKeys.loadOrCreate() }.getOrNull() != null },
        stateRecords = stateRecords,
        sealer = sealer,
        pinSnapshot = { contacts.pinSnapshot(keyChanges.rotatingAway()) },
        onConnected = {
            ownCard.refreshDeviceCard()
            // Message forgets owed while the core was away go out now.
            appScope.launch { disappearing.coreRestored() }
        },
        onInitialized = { applyVideoConfigAtInit() },
        rotationOwed = { ownKeys.owedAfterResume() },
        rotationConfig = { rotationStore.rotationConfig() },
        identityVersion = { rotationStore.identityVersion },
        rotateStateKey = ConnectionRotateKeys(stateKeyCaretaker),
        foreground = { inForeground },
        blocked = { DemoMode.blocksConnect(kv) },
        keepInBackground = { background.keepsConnection() },
    )

    /**
     * The preview setting, foreground state and background eligibility are read each time a
     * notification is decided.
     */
    val notifier = MessageNotifier(
        AndroidNotificationPoster(context),
        { settings.notificationPreview },
        { inForeground },
        { background.eligible() },
    )

    internal fun notifyStored(c: ContactEntity, m: ChatMessage) {
        // A muted contact's message is still stored; only the notification is skipped.
        if (!c.isMuted) {
            notifier.messageStored(c.id, c.displayName, m)
        }
    }

    /** Hands request events to [upsert]; announces the request when it was stored. */
    internal suspend fun routeRequest(
        e: CoreEvent,
        isCurrent: () -> Boolean,
        upsert: suspend (CoreEvent.Request) -> Boolean = RouteRequestBlock(this, isCurrent),
    ) {
        // Any other event passes through untouched.
        if (e !is CoreEvent.Request) return
        // The request is announced only when upsert returns true. The default upsert is bound to
        // the caller's isCurrent check.
        if (upsert(e)) {
            notifier.requestArrived()
        }
    }

    /** Main entry's request to open a chat. */
    val chatToOpen = MutableStateFlow<String?>(null)

    // Both notification entry points only act on a token matching the notifier's
    // tap token, compared in constant time.
    fun notificationDismissed(contactId: String?, token: String?) {
        // A null or empty contact id, or a null token, does nothing.
        if (!contactId.isNullOrEmpty() && token != null) {
            // A token that differs, or has a different length, returns silently without dismissing
            // anything.
            if (!MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), notifier.tapToken.toByteArray(Charsets.UTF_8))) {
                return
            }
            notifier.dismissed(contactId)
        }
    }

    fun openFromNotification(contactId: String?, token: String?) {
        // Same guards as notificationDismissed.
        if (!contactId.isNullOrEmpty() && token != null) {
            if (!MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), notifier.tapToken.toByteArray(Charsets.UTF_8))) {
                return
            }
            // StateFlow drops equal values, so a second tap on the same contact id while it is
            // still set emits nothing new.
            chatToOpen.value = contactId
        }
    }

    /**
     * Timers are stored in kv, and saveNotice reads the same timers.
     */
    val timers = TimerStore(kv)
    val saveNotice = SaveNoticePolicy(kv, timers)

    /**
     * Work is blocked while a wipe is pending, and the core counts as ready only when CONNECTED.
     * onExpired groups rows per contact: rows (a,1), (a,2) and (b,3) become {a: {1, 2}, b: {3}}
     * for notifier.rowsRemoved.
     */
    val disappearing = DisappearingMessages(
        messagesOf = { messages }, // lazy: the room store
        timers = timers,
        mediaOf = { mediaFiles },
        memory = mediaMemory,
        shareTemp = shareTemp,
        forgetInCore = { id -> core.forgetMessage(id) },
        blocked = { settings.wipePending },
        coreReady = { connection.state.value == ConnectionState.CONNECTED },
        // Expired rows, grouped per contact, clear their notifications.
        onExpired = { rows ->
            notifier.rowsRemoved(rows.groupBy({ it.contactId }, { it.id }).mapValues { it.value.toSet() })
        },
    )

    /**
     * contactsOf and messagesOf read through the reopenable stores on each call. onOpened goes to
     * notifier.chatOpened.
     */
    internal val chat = ChatService(
        core = core,
        contactsOf = { contacts },
        messagesOf = { messages },
        isConnected = { connection.state.value == ConnectionState.CONNECTED },
        disappearing = disappearing,
        vaultOf = { mediaVault },
        wipeOwed = { settings.wipePending },
        autoPreviews = { settings.autoPreviews },
        shownComposer = { composer -> DemoMode.shownComposer(kv, composer) },
        onStored = ChatNotifyStored(this),
        onOpened = notifier::chatOpened,
    )

    /**
     * The timer seconds written with each call entry come from disappearing.outgoingSecs.
     */
    val callLog = CallLog(
        messages = { messages },
        timerSecs = { disappearing.outgoingSecs(it) },
        settings = settings,
    )

    val callNotifications = CallNotifications(context)

    /**
     * Built on the first access to calls, which passes it to AndroidCallPlatform.
     */
    val telecom by lazy { TelecomCalls(context, appScope) }

    /**
     * Can be replaced before the platform asks for audio; the default builds CallAudio over the
     * core.
     */
    internal var callAudioFactory: () -> CallAudio = { CallAudio(core) }

    /**
     * Kept as a Lazy object so that shutdown closes CallVideo only if it was built. Building it
     * reads videoSupport, which runs the probe.
     */
    private val callVideoLazy = lazy {
        CallVideo(context, core, videoSupport, appScope)
    }
    internal val callVideo: CallVideo by callVideoLazy

    /**
     * The platform's hooks reach back to calls through the graph; they run only after the lazy
     * value is set.
     */
    val calls: CallController by lazy {
        // Built on first access. The platform callbacks receive the graph and reach the controller
        // through it.
        CallController(
            core = core,
            scope = appScope,
            io = Dispatchers.IO,
            contactByIdentity = CallsByIdentity(this),
            contactById = CallsById(this),
            log = callLog,
            platform = AndroidCallPlatform(
                context = context,
                telecom = telecom,
                notifications = callNotifications,
                audioFactory = CallsAudioFactory(this),
                proximity = ProximityLock(context),
                scope = appScope,
                onSystemEnd = CallsEnd(this),
                onSystemAnswer = CallsAnswer(this),
                onRoutes = CallsRoutes(this),
                onCallOver = CallsLaunchAfterCall(this),
            ),
            video = callVideo,
        )
    }
    /**
     * Separate IO scopes outside appScope, so cancelling appScope does not stop them. shutdown
     * cancels each one.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val keyChangesScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The scheduler lambda waits delayMs and then runs the block in recoveryScope. Cancelling that
     * scope drops pending runs during the delay.
     */
    internal val recovery = SessionRecovery(
        core,
        { contacts },
        { messages },
        ResendStoredRef(chat),
        { delayMs, block ->
            recoveryScope.launch {
                delay(delayMs)
                block()
            }
        },
        recoveryScope,
        keyEventTimes = { messages.keyEventTimes(it) },
    )

    val safety = SafetyNumbers(
        core = core,
        contactsOf = { contacts },
        settings = settings,
    )

    /**
     * Uses the contactsLock of requests, the same lock that contactDeletion takes.
     */
    val keyChanges = KeyChanges(
        core,
        { contacts },
        { messages },
        KeyChangesLastRecipient(chat),
        KeyChangesResendArmed(chat),
        { requests.contactsLock },
        keyChangesScope,
    )

    val rescan = ContactRescan(addingOf = { requests })

    /**
     * forgetInApp drops the chat state for the deleted id and then clears its notifications.
     */
    val contactDeletion = ContactDeletion(
        contactsOf = { contacts },
        messagesOf = { messages },
        purgeOf = { purge },
        core = core,
        mediaOf = { mediaFiles },
        memory = mediaMemory,
        shareTemp = shareTemp,
        timers = timers,
        forgetInApp = { id -> chat.contactDeleted(id); notifier.chatCleared(id) },
        contactsLock = { requests.contactsLock },
    )

    val inbox = RelayInviteInbox { core.parseRelayInvite(it) }

    val relaySwitchError = MutableStateFlow<String?>(null)

    /**
     * currentUrl is an empty string when no server is set. The relay is switched only when
     * commitPin returns true.
     */
    val mainInvites = RelayInviteController(
        parse = { core.parseRelayInvite(it) },
        currentUrl = { settings.serverUrl ?: "" },
        pins = pins,
        commit = { invite, decision ->
            if (RelayInviteApply.commitPin(invite, decision, pins, MainInvitesClearProblem(this))) {
                switchRelayNow(invite.url)
            }
        },
    )

    /**
     * Runs switchRelayWork on IO and returns its result unchanged; null comes straight from that
     * work.
     */
    suspend fun switchRelayNow(url: String): String? =
        withContext(Dispatchers.IO) { switchRelayWork(url) }

    /**
     * readCorePins opens the stores through get(). closeDatabase uses peek() so that it opens
     * nothing. onComplete reopens the stores once the wipe completes.
     */
    val wipe = AccountWipe(
        settings = settings,
        steps = AccountWipe.liveSteps(
            context = context,
            paths = paths,
            core = core,
            readCorePins = { AccountWipe.corePinsOf(stores.get().db) },
            closeDatabase = {
                // Nothing to purge when the stores were never opened.
                stores.peek()?.let { open ->
                    try {
                        // Failures are logged and closeForWipe still runs; cancellation is
                        // rethrown, so a cancelled wipe stops here.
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
            deleteDeviceKey = deviceKeys::delete,
            wipeRelayPins = pins::wipe,
            settings = settings,
            swkAliases = { swkVault.deleteAllGenerationAliases() },
        ),
        onComplete = { stores.reopen() },
    )

    val identityCreator = IdentityCreator(
        core,
        vault,
        settings,
        IdentityWarmStores(this),
        { wipe.finishPending() },
    )
    /**
     * Launch decisions, resume, service starts and network jobs all await this gate before
     * touching the connection.
     */
    internal val launchWipe = LaunchWipeGate()
    /**
     * Only the first launchDecision call in a process counts as a new launch.
     */
    private val launchCounted = AtomicBoolean(false)
    /**
     * Set to true at the start of resetIdentityNow; BackgroundReceiving reads it through its
     * lambda.
     */
    val wiping = MutableStateFlow(false)
    /**
     * Every create call builds an OnboardingViewModel, whatever class is asked for, and casts it
     * to T.
     */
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
                connectScope = appScope,
            ) as T
    }

    // Named stages a core event is routed through.
    private val routeStages: List<Pair<String, suspend (CoreEventDispatcher.Stamped) -> Unit>> =
        listOf<Pair<String, suspend (CoreEventDispatcher.Stamped) -> Unit>>(
            "connection" to { stamped -> connection.onEvent(stamped.event) },
            "calls" to { stamped ->
                val event = stamped.event
                // Call events are drained only for a CALL_EVENTS status whose stamp is still
                // current.
                if (event is CoreEvent.Status && event.kind == StatusKind.CALL_EVENTS && stamped.isCurrent()) {
                    calls.drainEvents()
                }
            },
            "requests" to { stamped -> routeRequest(stamped.event, Stage3IsCurrent(stamped)) },
            "keyChanges" to { stamped -> keyChanges.onEvent(stamped.event, Stage4IsCurrent(stamped)) },
            "ownKeys" to { stamped ->
                val event = stamped.event
                // Only a current CircuitEstablished event runs the step, and it runs on IO.
                if (event is CoreEvent.CircuitEstablished && stamped.isCurrent()) {
                    RLog.d(LogEvent.DIAG_CIRCUIT_UP)
                    withContext(Dispatchers.IO) { circuitEstablishedStep(event) }
                }
            },
            "chat" to { stamped -> chat.onEvent(stamped.event, { routeStage6IsCurrent(stamped) }) },
            "recovery" to { stamped -> recovery.onEvent(stamped.event, { routeStage7IsCurrent(stamped) }) },
        )

    // Named steps run at launch.
    internal val launchSteps: List<Pair<String, suspend () -> Unit>> =
        listOf<Pair<String, suspend () -> Unit>>(
            "wipe" to { wipe.resumeIfPending() },
            "stores" to { warmStores() },
            "share" to { shareTemp.removeAll() },
            "rotation" to {
                // Skipped while a wipe is pending, so no rotation resumes on data that is about to
                // be erased.
                if (!settings.wipePending) {
                    ownKeys.resumeAtLaunch()
                }
            },
            "sends" to {
                // Failures are logged so that the later steps still run; cancellation is rethrown.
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
                        // Same handling as the sends step: log and continue, rethrow cancellation.
                        messages.purgeOrphans()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        RLog.w(LogEvent.ORPHAN_ROWS_FAILED)
                    }
                }
            },
            "expiry" to {
                // Like the other message steps, it runs only once onboarding is complete.
                if (settings.onboardingComplete) {
                    disappearing.appLaunched()
                }
            },
            "orphanMedia" to {
                if (settings.onboardingComplete) {
                    disappearing.sweepOrphanMedia(launchedAtMs)
                }
            },
        )

    // One IO thread at a time.
    private val coverIo: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Can be replaced before videoSupport is first read; the lazy value below runs the probe once
     * and keeps the result.
     */
    internal var videoProbe: () -> VideoSupport = { VideoCodecs.probe(context) }
    val videoSupport: VideoSupport by lazy {
        // Any Exception from the probe leaves video as VideoSupport.NONE for the rest of the
        // process.
        try { videoProbe() } catch (e: Exception) {
            Log.w("AppGraph", "video probe failed; treating video as receive-only: $e")
            VideoSupport.NONE
        }
    }

    // Seeded again from the current network when the watch starts.
    private var network = NetworkWatch(true)

    /** Logs a failed open and reports it as false. */
    private inline fun warmStoresOrLog(open: () -> Unit): Boolean =
        try {
            // Rethrows cancellation and turns every other Exception into false.
            open()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.STORES_UNAVAILABLE)
            false
        }

    /** Warms the stores off the launch path; failures are logged and reported as false. */
    fun warmStores(): Boolean = warmStoresOrLog {
        // The first call opens the database, and later calls return the open stores.
        stores.get()
    }

    /**
     * The first call sees compareAndSet succeed and passes true; every later call passes false.
     */
    suspend fun launchDecision(): LaunchDecision =
        decideLaunch(newLaunch = launchCounted.compareAndSet(false, true))

    private suspend fun decideLaunch(newLaunch: Boolean): LaunchDecision =
        withContext(Dispatchers.IO) {
            // The pending wipe is resumed before anything is read, so the decision sees the state
            // after the wipe.
            launchWipe.await()
            wipe.resumeIfPending()
            val ownKeysOwedAfterResume = ownKeys.owedAfterResume()
            // The seed is loaded here and zeroed in the finally block, even if deciding throws.
            val secret = vault.loadSeed()
            try {
                val routed = LaunchDecision.decide(settings.onboardingComplete, secret, ownKeysOwedAfterResume)
                // The unreadable count is re-armed only on a new launch routed to
                // KEYS_UNAVAILABLE; retries always pass false.
                val rearm = newLaunch && routed.route == LaunchRoute.KEYS_UNAVAILABLE
                routed.copy(unreadableRepeatedly = UnreadableLaunches.record(settings, secret, rearm))
            } finally {
                // Clear the loaded seed bytes once the decision is made.
                (secret as? SecretLoad.Present)?.bytes?.fill(0)
            }
        }

    suspend fun retryLaunchDecision(): LaunchDecision {
        val decision = decideLaunch(newLaunch = false)
        // Only a retry that reaches MAIN launches the follow-up work; the decision is returned
        // either way.
        if (decision.route == LaunchRoute.MAIN) {
            appScope.launch(block = RetryLaunchBlock(this@AppGraph))
        }
        return decision
    }

    /** Rotates the own keys, handing the identities of all pinned contacts to the rotation. */
    suspend fun rotateKeys(): RotationResult = appScope.async(Dispatchers.IO) {
        // The pinned identities are snapshotted before the rotation starts.
        val identities = contacts.pinSnapshot().pins.map { it.identity }
        // No rotation runs once logged out or while a wipe is pending.
        connection.rotateOwnKeys(RotateKeysLambda(this@AppGraph, identities))
            ?: RotationResult.NotRotated(RotationFailure.REFUSED)
    }.await()

    /**
     * Tears down the services and local state, then wipes the account. The
     * cleanup in the finally block runs even when disconnecting or forgetting
     * chats fails. Returns the first failed wipe step, or null.
     */
    suspend fun resetIdentityNow(): String? = appScope.async(Dispatchers.IO) {
        // Set first, so that BackgroundReceiving already sees the reset when stopForReset runs.
        wiping.value = true
        background.stopForReset()
        // Recovery is closed before the try block and forgotten in the finally block.
        recovery.close()
        // If any of these calls throws, the finally block still runs, but the exception then
        // propagates and wipe.reset() is not reached.
        try {
            disappearing.forget()
            connection.disconnectForLogout()
            chat.forget()
            keyChanges.forget()
        } finally {
            recovery.forget()
            // Cancels the recorder only if one was ever built.
            if (recorderLazy.isInitialized()) voiceRecorder.cancel()
            mediaMemory.clear()
            notifier.forget()
            // The clipboard is reset on Main.
            withContext(Dispatchers.Main, ResetClipboardBlock(this@AppGraph))
        }
        // Its result becomes the function's return value: the first failed step, or null.
        wipe.reset()
    }.await()

    /** Route one core event through every stage in order. */
    internal suspend fun route(s: CoreEventDispatcher.Stamped) {
        // Stages run one after another; a stage that throws stops the later stages for that event.
        routeStages.forEach { (_, handler) -> handler(s) }
    }

    /**
     * Brings the app online: finish or discard any wipe interrupted in a
     * previous process, then route core events and observe status changes.
     */
    fun start() {
        // Resumes the launch wipe on IO, off the main thread.
        appScope.launch(Dispatchers.IO) {
            launchWipe.resume { finishAccountWipe() }
        }
        appScope.launch {
            // Events are collected on appScope's main dispatcher, and route handles them one at a
            // time.
            dispatcher.stampedEvents.collect(StartRouteCollector(this@AppGraph))
        }
        appScope.launch(Dispatchers.IO) {
            // Status changes are collected on IO and handed to recovery.
            chat.statusChanges.collect(StartRecoveryCollector(this@AppGraph))
        }
        // Installed last, after the collectors are launched.
        watchAppAndNetwork()
    }

    // Finishes a wipe an earlier process left pending.
    private suspend fun finishAccountWipe() {
        wipe.resumeIfPending()
    }

    // Reloads the core's trust store; the resume step waits for it.
    private suspend fun trustRefreshed() = refreshTrustJob(this)

    // Housekeeping on every start: stale shared files, then the disappearing timers.
    private suspend fun refreshOnStart() {
        watchOnStartShares()
        watchOnStartGate()
    }

    // A later start repeats the due update check the launch made.
    private suspend fun syncOnStart() = updater.onLaunch()

    // The first start that resumes runs the launch steps, after any leftover wipe and off the
    // main thread, before the connection is checked.
    private suspend fun resumeAfterStart(trustRefresh: Job, backgroundForMs: Long?) {
        // The flag flips before the steps run, so a step that fails is not retried on a later
        // start.
        if (launchStepsOwed.compareAndSet(true, false)) {
            launchWipe.await()
            // Run on IO, in list order: wipe, stores, share, rotation, sends, orphanRows, expiry,
            // orphanMedia.
            withContext(Dispatchers.IO) { runLaunchSteps() }
        }
        // Runs on every start that reaches this point, including the first.
        foregroundCheck(this, trustRefresh, backgroundForMs)
    }

    /** Applies the persisted extra-traffic setting to the running client. */
    // The foreground state is passed along so the core can gate the chaff rate.
    fun applyCoverTraffic() {
        // coverIo never runs these calls at the same time; the foreground flag is read when the
        // call runs.
        appScope.launch(coverIo) { core.setCoverTraffic(settings.extraTrafficProtection, inForeground) }
    }

    // Keeps the connection alive while backgrounded; runs on coverIo like
    // applyCoverTraffic above.
    fun applyKeepalive() {
        // The keepalive is on exactly when the app is not in the foreground.
        appScope.launch(coverIo) { core.setBackgroundKeepalive(!inForeground) }
    }

    /** Pushes the capability verdict and the user's 1080p preference into the
     *  core; falls back to no video support if the probe fails. */
    private fun applyVideoConfigNow() {
        // The lazy value already maps probe failures to NONE; this catch also covers an exception
        // thrown when the lazy value is read.
        val sup = try { videoSupport } catch (_: Exception) {
            VideoSupport.NONE
        }
        core.callVideoConfigure(sup.mask, settings.videoQuality1080, sup.softwareEncoder)
    }

    // aplica a configuracao de video de forma sincrona na inicializacao
    internal fun applyVideoConfigAtInit() {
        // Blocks the calling thread, which is the connection's onInitialized, until the config
        // reaches the core.
        runBlocking(coverIo) { applyVideoConfigNow() }
    }

    fun applyVideoConfig() {
        appScope.launch(coverIo) { applyVideoConfigNow() }
    }

    // servico de plano de fundo iniciado: reconecta se o app esta invisivel e o
    // servico mantem a conexao
    fun backgroundServiceStarted() {
        // When the service start is refused, nothing else happens.
        if (!background.serviceStarted()) return
        backgroundStarts++
        RLog.d(LogEvent.DIAG_SERVICE_STARTED)
        appScope.launch {
            launchWipe.await()
            // Reconnects only when the app is hidden and the service keeps the connection.
            if (!inForeground && background.keepsConnection()) connection.networkRestored()
        }
    }

    // servico parado: se ainda estivermos invisiveis, a operacao de rede encerra
    // e comeca o periodo de tolerancia
    fun backgroundServiceStopped() {
        background.serviceStopped()
        RLog.d(LogEvent.DIAG_SERVICE_STOPPED)
        // Cancels any pending network job while the app is hidden.
        if (!inForeground) networkJob?.cancel()
        // A grace already running is not restarted.
        if (!inForeground && graceJob?.isActive != true) startBackgroundGrace()
    }

    fun afterCall() {
        // Starts the grace after a call only when the app is hidden and no grace is running.
        if (!inForeground && graceJob?.isActive != true) startBackgroundGrace()
    }

    // fecha a conexao depois de 25 s em background, se nada estiver em andamento
    private fun startBackgroundGrace() {
        // Replaces any grace already running.
        graceJob?.cancel()
        graceJob = appScope.launch {
            // Polls backgroundGraceBusy every 500 ms for at most 25 000 ms, then runs
            // backgroundGraceEnter.
            closeAfterBackgroundGrace(
                { backgroundGraceBusy() },
                25_000L,
                { backgroundGraceEnter() },
            )
        }
    }

    internal fun watchAppAndNetwork() {
        val observer = object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // A return within the grace cancels it, so the connection stays up.
                graceJob?.cancel()
                graceJob = null
                RLog.d(LogEvent.DIAG_FOREGROUND)
                inForeground = true
                applyCoverTraffic()
                applyKeepalive()
                // Like cover traffic and keepalive, this is refreshed before any return below.
                background.refresh()

                // Started before the onboarding check; foregroundCheck joins this job before it
                // reconnects.
                val trustRefresh = appScope.launch(Dispatchers.IO) {
                    trustRefreshed()
                }
                appScope.launch(Dispatchers.IO) { refreshOnStart() }

                // Runs only on later starts, because launched is still false during the first one.
                if (launched && settings.onboardingComplete) appScope.launch(Dispatchers.IO) { syncOnStart() }
                // For example, a stop at 100 000 ms and a start at 145 000 ms give 45 000 ms,
                // which foregroundCheck treats as stale.
                val backgroundForMs = backgroundSinceMs?.let {
                    SystemClock.elapsedRealtime() - it
                }
                backgroundSinceMs = null

                // aparelho novo, ainda sem onboarding concluido
                if (!settings.onboardingComplete) return

                // na primeira subida do processo, so continua com nome de exibicao definido
                val firstLaunch = !launched
                // Set before the display-name check, so the next start is no longer a first launch
                // and resumes even if the name is still blank.
                launched = true
                if (firstLaunch && settings.displayName.isNullOrBlank()) return
                appScope.launch {
                    resumeAfterStart(trustRefresh, backgroundForMs)
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                RLog.d(LogEvent.DIAG_BACKGROUND)
                // Touches the recorder and player only if they were built.
                if (recorderLazy.isInitialized()) voiceRecorder.cancel()
                if (playerLazy.isInitialized()) voicePlayer.stop()
                inForeground = false
                applyCoverTraffic()
                applyKeepalive()
                // Taken after the cover and keepalive updates, and read back at the next onStart.
                backgroundSinceMs = SystemClock.elapsedRealtime()
                // A pending network job survives only while the background service keeps the
                // connection.
                if (!background.keepsConnection()) networkJob?.cancel()
                // The grace starts on every stop, even when the background service keeps the
                // connection.
                startBackgroundGrace()
            }
        }
        lifecycleObserver = observer
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)

        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Seeds the watch with whether a network is active right now.
        network = NetworkWatch(cm.activeNetwork != null)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Each callback launches on appScope, so network changes are handled on the main
            // dispatcher.
            override fun onAvailable(network: Network) { appScope.launch { watchNetworkAvailable() } }
            override fun onLost(network: Network) { appScope.launch { watchNetworkLost() } }
        }
        networkCallback = callback
        // Follows only the default network.
        cm.registerDefaultNetworkCallback(callback)
    }

    fun shutdown() {
        // Removes the observer first, so no further start or stop arrives during teardown.
        lifecycleObserver?.let { ProcessLifecycleOwner.get().lifecycle.removeObserver(it) }
        lifecycleObserver = null
        networkCallback?.let {
            try {
                // An IllegalArgumentException here means the callback is no longer registered, and
                // it is ignored.
                context.getSystemService(ConnectivityManager::class.java)
                    .unregisterNetworkCallback(it)
            } catch (_: IllegalArgumentException) {
                // callback ja nao registrado
            }
        }
        networkCallback = null
        networkJob?.cancel()
        graceJob?.cancel()
        graceJob = null
        // The dispatcher is retired before the services it feeds are stopped.
        dispatcher.retire()
        if (callVideoLazy.isInitialized()) callVideo.close()
        if (recorderLazy.isInitialized()) voiceRecorder.cancel()
        if (playerLazy.isInitialized()) voicePlayer.stop()
        mediaMemory.clear()
        disappearing.stop()
        connection.shutdown()
        recoveryScope.cancel()
        keyChangesScope.cancel()
        // appScope is cancelled after the services that launch work into it are stopped.
        appScope.cancel()
        // Shutdown closes the stores with the same call the wipe uses.
        stores.closeForWipe()
        // limpa a area de transferencia somente se o conteudo for nosso
        clipboard.clearIfOurs()
    }

    // reage a mudanca de rede: em foreground, ou com o servico mantendo a conexao,
    // religa ou derruba a conexao depois de um breve intervalo
    internal fun networkChanged(up: Boolean) {
        RLog.d(if (up) LogEvent.DIAG_NETWORK_UP else LogEvent.DIAG_NETWORK_DOWN)
        // Only a change that the watch reports as a transition schedules a job, but any pending
        // job is cancelled first.
        val transition = network.changed(up)
        networkJob?.cancel()
        // For example, a drop followed by a return within 1500 ms cancels the drop's networkLost
        // before it runs.
        if ((inForeground || background.keepsConnection()) &&
            settings.onboardingComplete && transition
        ) {
            networkJob = appScope.launch {
                launchWipe.await()
                delay(1500)
                // Checked again after the delay, because the app may have gone to the background
                // in the meantime.
                if (inForeground || background.keepsConnection()) {
                    if (up) connection.networkRestored() else connection.networkLost()
                }
            }
        }
    }

    companion object {
        /** Shared across every `AppGraph` in one process; lazy, so a graph built with
         *  `coreOverride` never creates it. */
        private val processCore: CoreApi by lazy { RealCore.guardedSoleInstance() }
    }
}
