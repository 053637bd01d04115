/*
 * Builds the app's whole service graph from one application Context: settings, key vaults, media,
 * the database-backed stores, notifications, chat, calls, contacts and relay services. Properties
 * initialize in declaration order, so each service is built only after the ones it takes as
 * arguments. The database and the stores opened from it sit in one Reopenable. Getters such as db
 * and messages ask it on every read, while several constructor arguments read stores.get() once,
 * so building the graph opens the database. The launch methods wait for any wipe, load the seed,
 * choose a route and then zero the seed bytes.
 */
package net.peltetec.client.service

import android.content.Context
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.CoreEventDispatcher
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.background.BackgroundReceiving
import net.peltetec.client.service.background.ServiceControl
import net.peltetec.client.service.call.CallAudio
import net.peltetec.client.service.call.CallController
import net.peltetec.client.service.call.CallLog
import net.peltetec.client.service.call.CallNotifications
import net.peltetec.client.service.call.TelecomCalls
import net.peltetec.client.service.call.video.CallVideo
import net.peltetec.client.service.keys.DeviceKeyStore
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.keys.SwkVault
import net.peltetec.client.service.media.Thumbnails
import net.peltetec.client.service.media.VoiceNotes
import net.peltetec.client.service.media.VoicePlayer
import net.peltetec.client.service.media.VoiceRecorder
import net.peltetec.client.service.notify.MessageNotifier
import net.peltetec.client.service.storage.Appearance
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
import net.peltetec.client.service.update.UpdateController
import net.peltetec.client.util.PublicClipboard

class AppGraph(context: Context, api: CoreApi? = null, control: ServiceControl? = null) {

    @Volatile
    internal var storesOpenThread: Thread? = null

    /**
     * Keeps the application context rather than the caller's context, so the graph does not hold
     * the passed component alive.
     */
    val context: Context = context.applicationContext

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the scope or its other
     * children; work runs on the IO dispatcher.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val paths = DataPaths(this.context)
    val kv = SharedPrefsStore(this.context)
    val settings = SettingsStore(kv)

    val updater: UpdateController by lazy {
        UpdateController(this.context, settings, appScope)
    }

    /** Live so screens pick up appearance changes immediately. */
    val appearance: MutableStateFlow<Appearance> =
        MutableStateFlow(Appearance.parse(settings.appearanceTheme))

    /**
     * The shared core goes in as a lambda, so the process core is created only when background
     * receiving asks for it.
     */
    val background: BackgroundReceiving =
        BackgroundReceiving(this.context, paths, settings, processCore = { processCore })

    /** Overridable for tests; defaults to the shared process core. */
    val core: CoreApi = api ?: processCore

    /**
     * Each vault gets its own DeviceKeyStore over the same context, and deviceKeys is a separate
     * third instance.
     */
    val vault = IdentityVault(DeviceKeyStore(this.context), paths, kv)
    val swkVault = SwkVault(DeviceKeyStore(this.context), paths)
    val deviceKeys = DeviceKeyStore(this.context)
    val stateRecords = StateRecordStore(paths)

    /** Seals/opens message rows under [swkVault]'s self-key. */
    val sealer = MessageSealer(swkVault)
    /**
     * Must come after sealer and stateRecords because it takes both.
     */
    val stateKeyCaretaker = StateKeyCaretaker(stateRecords, sealer)

    /**
     * On first build this also reads mediaVault, which builds the vault. It then registers a hook
     * so that vault invalidation calls invalidateEncryptedMedia on these files.
     */
    val mediaFiles: MediaFiles by lazy {
        MediaFiles(paths.mediaDir).apply {
            mediaVault.onInvalidated = { invalidateEncryptedMedia() }
        }
    }
    val mediaVault: MediaVault by lazy {
        MediaVault(DeviceKeyStore(this.context), paths)
    }
    /**
     * Passing mediaFiles and mediaVault here reads both getters, so both lazies are built while
     * the graph is constructed.
     */
    val mediaMemory = MediaMemory(scope = appScope, media = mediaFiles, vault = mediaVault)

    /** Confirms a reveal reservation only once its write is durable. */
    val revealCommit: (ChatMessage, () -> Boolean) -> Boolean = { message, confirm ->
        stores.get().dao.setRevealedAtIfDue(
            message.id, System.currentTimeMillis(), message.revealedAt, confirm())
    }
    val thumbnails = Thumbnails(mediaMemory, appScope)
    val voiceNotes = VoiceNotes(mediaMemory, paths.privateDir)

    /**
     * The sweep starts as soon as the graph is built. Its timeout is
     * SendWorker.START_TIMEOUT_SECONDS converted to milliseconds.
     */
    val shareTemp = ShareTemp(paths.privateDir, appScope, MediaFiles.mapper).also {
        it.startSweep(SendWorker.START_TIMEOUT_SECONDS * 1000L)
    }
    /**
     * Holding the Lazy itself lets code call isInitialized() without creating the recorder; the
     * player below uses the same pattern.
     */
    private val recorderLazy: Lazy<VoiceRecorder> =
        lazy { VoiceRecorder(mediaMemory, paths.privateDir) }
    val voiceRecorder: VoiceRecorder by recorderLazy
    private val playerLazy: Lazy<VoicePlayer> = lazy { VoicePlayer(mediaMemory) }
    val voicePlayer: VoicePlayer by playerLazy

    /** Single consumer of core events. */
    val dispatcher = CoreEventDispatcher()

    // The database and every store opened from it, opened and closed as one unit.
    private val stores: Reopenable<Stores> = Reopenable(
        build = { buildStores() },
        prepare = { installReadIsCommit() },
        closeReopened = { it.closeYielding() }
    )

    /**
     * This getter and the ones below call stores.get() on every read, so after a reopen they
     * return the new instances. A caller that keeps the returned object keeps the old one.
     */
    val db: PelteTecDatabase get() = stores.get().db

    val purge: Purge get() = stores.get().purge

    val messages: MessageStore get() = stores.get().messages

    val contacts: ContactService get() = stores.get().contacts

    val requests: RequestService get() = stores.get().requests

    val pins = RelayPinStore(kv)
    val policy = RelayUrlPolicy(pins)
    val clipboard = PublicClipboard(this.context)
    val rotationStore = OwnRotationStore(kv)
    val ownKeys = OwnKeyRotation(core, rotationStore)
    val ownRotation = OwnRotation(core, ownKeys, vault)
    val ownCard = OwnCard(core, vault)
    val connection = ConnectionService(core, policy, appScope)
    val notifier = MessageNotifier(this.context)

    /**
     * Muted contacts are stored silently, with no message notification.
     */
    internal fun notifyStored(c: ContactEntity, m: ChatMessage) {
        if (!c.isMuted) {
            notifier.messageStored(c.id, c.displayName, m)
        }
    }

    /** Hands request events to [upsert]; announces the request when it was stored. */
    internal suspend fun routeRequest(
        e: CoreEvent,
        isCurrent: () -> Boolean,
        upsert: suspend (CoreEvent.Request) -> Boolean = { request ->
            isCurrent() && requests.upsert(request)
        },
    ) {
        // Events other than requests are ignored.
        if (e !is CoreEvent.Request) return
        // The default upsert checks isCurrent() first and stops there if it is false. The notifier
        // fires only when upsert reports that the request was stored.
        if (upsert(e)) {
            notifier.requestArrived()
        }
    }

    /** Main entry's request to open a chat. */
    val chatToOpen = MutableStateFlow<String?>(null)

    // Both notification entry points only act on a token matching the notifier's
    // tap token, compared in constant time.
    fun notificationDismissed(contactId: String?, token: String?) {
        // A null or empty contactId, or a null token, is ignored without any effect.
        if (!contactId.isNullOrEmpty() && token != null) {
            if (!MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), notifier.tapToken.toByteArray(Charsets.UTF_8))) {
                return
            }
            // Runs only after the token's UTF-8 bytes exactly equal the notifier's tapToken.
            notifier.dismissed(contactId)
        }
    }

    fun openFromNotification(contactId: String?, token: String?) {
        if (!contactId.isNullOrEmpty() && token != null) {
            if (!MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), notifier.tapToken.toByteArray(Charsets.UTF_8))) {
                return
            }
            // Observers of chatToOpen receive this id as the chat to open.
            chatToOpen.value = contactId
        }
    }

    /**
     * The flag callbacks reach the database through stores.request instead of stores.get. The
     * remove callback touches the database only when the timer has an expiresAt, and otherwise
     * yields null.
     */
    val timers = TimerStore(
        scope = appScope,
        readFlag = { id -> stores.request { messages }.getRevealedAt(id) },
        writeFlag = { id, value ->
            stores.request { dao }.setRevealedAtIfDue(id, null, value, TimerStore.ALWAYS_COMMIT)
        },
        remove = { it.expiresAt?.let { value -> stores.request { dao }.removeExpiringDueIfUnchanged(it.messageId, value) } },
        minMark = null
    )

    /**
     * Screen notices are forwarded to the package-level onResyncSaveBlock and onPostSaveNotice
     * functions.
     */
    val saveNotice = SaveNoticePolicy(
        scope = appScope,
        screenNotice = object : SaveNoticePolicy.ScreenNotice {
            override fun resync(saveAllowed: Boolean) = net.peltetec.client.onResyncSaveBlock(saveAllowed)
            override fun post() = net.peltetec.client.onPostSaveNotice()
        },
    )
    val disappearing = DisappearingMessages(timers, saveNotice)

    /**
     * The dao and messages store are read once here, so ChatService keeps the instances open at
     * construction even if the stores are later reopened. The delivery policy accepts a contact
     * only when it exists and has an encryption key fingerprint.
     */
    val chat = ChatService(
        dao = stores.get().dao,
        messages = messages,
        core = core,
        mediaFiles = mediaFiles,
        vault = mediaVault,
        scope = appScope,
        delivery = SendWorker.Policy { contacts.get(it)?.encryptionKeyFingerprint != null },
        timers = timers,
        pins = pins,
        policy = policy,
        contacts = contacts,
        revealCommit = revealCommit,
    )

    /**
     * Gets the dao as opened at construction, like ChatService.
     */
    val callLog = CallLog(stores.get().dao, mediaFiles, mediaVault, appScope)
    val callNotifications = CallNotifications(this.context)

    /**
     * Identity resolution turns the frame's pin into lowercase hex and returns the id of the first
     * contact whose fingerprint matches, ignoring case. It returns null when the frame has no pin
     * or no contact matches.
     */
    private val telecom: TelecomCalls by lazy {
        TelecomCalls(
            context = this.context,
            resolveIdentity = { frame ->
                val pin = frame.dIdPin() ?: return@TelecomCalls null
                val hex = net.peltetec.client.service.crypto.toLowerHex(pin)
                contacts.all().firstOrNull { it.encryptionKeyFingerprint.equals(hex, ignoreCase = true) }?.id
            },
        )
    }

    /** Replaceable in tests. */
    internal var callAudioFactory: () -> CallAudio = { CallAudio(this.context) }

    private val callVideoLazy: Lazy<CallVideo> = lazy {
        CallVideo(this.context, core, gate = appScope)
    }
    val callVideo: CallVideo by callVideoLazy

    /**
     * callAudioFactory is read when calls is first accessed, so a test must replace the factory
     * before that first access.
     */
    val calls: CallController by lazy {
        CallController(
            core = core,
            scope = appScope,
            audioFactory = callAudioFactory,
            video = callVideo,
            sos = control,
            history = callLog,
            notifications = dispatcher,
            onConnected = callNotifications::serviceEntered,
        )
    }

    /** Blocks keys-needing actions while the seed is wiped or a wipe is pending. */
    val recovery = SessionRecovery(core, ownKeys, ownRotation, ownCard, background::notifyAdopt) {
        // Keys-needing actions stay blocked while either condition holds.
        vault.probeSeed() is SecretLoad.Wiped || launchWipe.isPending()
    }

    val safety = SafetyNumbers(core)
    val keyChanges = KeyChanges(contacts, messages, policy, recovery, appScope)
    val rescan = ContactRescan(contacts, messages, recovery, disappearing, stores.get()::runInTransaction)
    /**
     * The register callback uses loadSeedOrNull()!!, so it throws if no seed is stored. The
     * transaction runner and the open-facts deleter are bound to the stores as opened at
     * construction.
     */
    val contactDeletion = ContactDeletion(
        contacts = contacts, messages = messages, media = mediaFiles,
        subscriptions = stores.get().subscriptions, recovery = recovery,
        revokeContact = { contactId -> core.revokeContactBlocking(contactId) },
        keyCertificate = { store, id ->
            ownKeys.certificate(store, id, "a contact deletion")
        },
        register = { store, cert ->
            core.registerAndPublishOwnBlocking(
                store, cert,
                policy.eligiblePublicationUrlsFor(store.publicationEndpoints()),
                store.filterPublicationKeyIds(), net.peltetec.client.service.keys.CallerSecret(vault.loadSeedOrNull()!!)
            )
        },
        callDropsContact = { calls.dropsContact(it) },
        stores = stores.get()::runInTransaction,
        openFacts = stores.get()::deleteOpenFactsForContact
    )

    /**
     * Reads the inbox once, from the stores as opened at construction.
     */
    val inbox: RelayInviteInbox = stores.get().inbox

    val relaySwitchError = MutableStateFlow<String?>(null)

    val mainInvites = RelayInviteController(inbox, core, appScope)

    /**
     * Runs switchRelayWork on the IO dispatcher and returns its result.
     */
    suspend fun switchRelayNow(url: String): String? =
        withContext(Dispatchers.IO) { switchRelayWork(url, this@AppGraph) }

    val wipe = AccountWipe(this.context, paths, vault, swkVault, appScope)

    val identityCreator = IdentityCreator(vault, core)

    @JvmField
    internal val launchWipe = LaunchWipeGate()

    /** Set by the first launch decision of the process. */
    private val launchCounted = AtomicBoolean(false)

    /** Warms the stores off the launch path; failures are logged and reported as false. */
    fun warmStores(): Boolean = warmStoresOrLog {
        stores.get()
    }

    /**
     * compareAndSet succeeds only on the first call for this graph, so only that call counts as a
     * new launch.
     */
    suspend fun launchDecision(): LaunchDecision =
        decideLaunch(newLaunch = launchCounted.compareAndSet(false, true))

    private suspend fun decideLaunch(newLaunch: Boolean): LaunchDecision =
        withContext(Dispatchers.IO) {
            // Waits on the wipe gate before any key material is read.
            launchWipe.await()
            // A pending wipe is resumed first, so the seed load below sees the result of that
            // wipe.
            wipe.resumeIfPending()
            val ownKeysOwedAfterResume = ownKeys.owedAfterResume()
            val secret = vault.loadSeed()
            try {
                val routed = LaunchDecision.decide(settings.onboardingComplete, secret, ownKeysOwedAfterResume)
                // The unreadable-launch record is re-armed only when this is the first launch
                // decision and the keys are unavailable. Retries always pass false.
                val rearm = newLaunch && routed.route == LaunchRoute.KEYS_UNAVAILABLE
                // The routed decision is kept, and only showUnreadableNotice is replaced by what
                // UnreadableLaunches.record returns.
                routed.copy(showUnreadableNotice = UnreadableLaunches.record(settings, secret, rearm))
            } finally {
                // Clear the loaded seed bytes once the decision is made.
                (secret as? SecretLoad.Present)?.bytes?.fill(0)
            }
        }

    /**
     * Retries never count as a new launch. When the route is MAIN, retryLaunchWork is started on
     * appScope and the decision is returned without waiting for that work.
     */
    suspend fun retryLaunchDecision(): LaunchDecision {
        val decision = decideLaunch(newLaunch = false)
        if (decision.route == LaunchRoute.MAIN) {
            appScope.launch { retryLaunchWork(this@AppGraph) }
        }
        return decision
    }

    companion object {
        /**
         * A companion lazy, so one NativeCore is created per process, on first use, and every
         * AppGraph that is given no api shares it.
         */
        private val processCore: CoreApi by lazy { NativeCore() }
    }
}
