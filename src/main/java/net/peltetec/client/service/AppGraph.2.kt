/*
 * Wires the client's services into one object graph built from a single Android Context. The key
 * stores feed the message sealer, and the sealer and the shared native core feed the
 * database-backed stores. Construction runs in declaration order, so each eager property can read
 * only those declared above it. The lazy properties (updater, media files and vault, telecom,
 * calls, video support) are built on first use. Lifecycle, network and background state sits in
 * mutable fields, two of them volatile so that writes are seen across threads.
 */
package net.peltetec.client.service

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEventDispatcher
import net.peltetec.client.core.NativeCore
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.background.BackgroundReceiving
import net.peltetec.client.service.call.CallAudio
import net.peltetec.client.service.call.CallLog
import net.peltetec.client.service.call.CallNotifications
import net.peltetec.client.service.call.video.CallVideo
import net.peltetec.client.service.call.video.VideoSupport
import net.peltetec.client.service.keys.DeviceKeyStore
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.SwkVault
import net.peltetec.client.service.media.Thumbnails
import net.peltetec.client.service.media.VoiceNotes
import net.peltetec.client.service.media.VoicePlayer
import net.peltetec.client.service.media.VoiceRecorder
import net.peltetec.client.service.notify.MessageNotifier
import net.peltetec.client.service.storage.Appearance
import net.peltetec.client.service.storage.DataPaths
import net.peltetec.client.service.storage.MessageSealer
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.Purge
import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.service.storage.ShareTemp
import net.peltetec.client.service.storage.SharedPrefsStore
import net.peltetec.client.service.storage.StateKeyCaretaker
import net.peltetec.client.service.storage.StateRecordStore
import net.peltetec.client.util.PublicClipboard

class AppGraph(
    private val context: Context,
) {

    companion object {
        private const val BACKGROUND_GRACE_MS = 25000L
        private const val LONG_BACKGROUND_MS = 30000L
        private const val NETWORK_DEBOUNCE_MS = 1500L
        private const val SWK_LAST_ROTATION_KEY = "swkLastRotation"
        private const val SWK_RESEAL_FAILURES_PREFIX = "swkResealFailures"

        // One native core per process, shared by every graph instance.
        private val processCore: CoreApi by lazy { NativeCore() }
    }

    // The database and the stores built on it; reopened together with the database.
    private inner class Stores(val db: PelteTecDatabase) {
        /**
         * Created first because the three stores below take this same Purge instance. Stores is an
         * inner class, so it also reads the graph's sealer and core, which must already be set
         * when a Stores is built.
         */
        val purge = Purge(db)
        val messages = MessageStore(db, sealer, purge)
        val contacts = ContactService(db, core, purge = purge)
        /**
         * Gets the contacts and messages built just above, so requests share this Stores'
         * instances rather than separate ones.
         */
        val requests = RequestService(db, core, contacts, messages, sealer, purge)
    }

    private var backgroundSinceMs: Long? = null
    private var backgroundStarts: Int = 0
    private var graceJob: Job? = null
    /**
     * Volatile, so a value written on one thread is seen by reads on another without extra
     * locking.
     */
    @Volatile
    private var inForeground: Boolean = false
    private var launched: Boolean = false
    private var lifecycleObserver: DefaultLifecycleObserver? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var networkJob: Job? = null
    @Volatile
    private var storesOpenThread: Thread? = null
    private val appScope: CoroutineScope
    private val launchedAtMs: Long
    val paths = DataPaths(context)
    val kv: SharedPrefsStore = SharedPrefsStore(context)
    val settings: SettingsStore = SettingsStore(kv)
    val updater: Updater by lazy { Updater(context) }
    /**
     * Seeded once from the stored appearance at construction. Later changes to settings reach this
     * flow only if something sets its value.
     */
    val appearance: MutableStateFlow<Appearance> = MutableStateFlow(settings.appearance)
    private val background: BackgroundReceiving
    /**
     * Every AppGraph gets the same process-wide core, so state held in it is shared across graph
     * instances and outlives any one of them.
     */
    val core: CoreApi = processCore
    private val vault: IdentityVault
    val swkVault: SwkVault = SwkVault(context, kv)
    private val deviceKeys: DeviceKeyStore = DeviceKeyStore(context, kv)
    private val stateRecords: StateRecordStore = StateRecordStore(context)
    /**
     * Declared after deviceKeys and swkVault because Kotlin initializes properties in order. Moved
     * above them, the cipher calls would run on still-null fields.
     */
    val sealer: MessageSealer = MessageSealer(deviceKeys.cipher(), swkVault.cipher())
    private val stateKeyCaretaker: StateKeyCaretaker
    private val mediaFiles: MediaFiles by lazy { MediaFiles(paths) }
    /**
     * First access also builds mediaFiles through its own lazy. It needs sealer, which is set
     * eagerly during construction.
     */
    private val mediaVault: MediaVault by lazy { MediaVault(mediaFiles, sealer) }
    private val mediaMemory: MediaMemory
    private val revealCommit: (ChatMessage, () -> Boolean) -> Boolean
    private val thumbnails: Thumbnails
    private val voiceNotes: VoiceNotes
    private val shareTemp: ShareTemp
    private val recorderLazy: Lazy<VoiceRecorder>
    private val playerLazy: Lazy<VoicePlayer>
    /**
     * Needs core, declared above, and is built eagerly, unlike the lazy services.
     */
    private val dispatcher = CoreEventDispatcher(core)
    private val stores: Reopenable<Stores>
    private val pins: RelayPinStore
    private val policy: RelayUrlPolicy
    private val clipboard: PublicClipboard
    private val rotationStore: OwnRotationStore
    private val ownKeys: OwnKeyRotation
    private val ownRotation: OwnRotation
    private val ownCard: OwnCard
    val connection: ConnectionService
    private val notifier: MessageNotifier
    private val chatToOpen: MutableStateFlow<String?>
    private val timers: TimerStore
    private val saveNotice: SaveNoticePolicy
    private val disappearing: DisappearingMessages
    private val chat: ChatService
    private val callLog: CallLog
    private val callNotifications: CallNotifications
    private val telecom: CallTelecom by lazy { CallTelecom(context) }
    private var callAudioFactory: () -> CallAudio
    private val callVideoLazy: Lazy<CallVideo>
    private val calls: CallService by lazy { CallService(context) }
    private val recoveryScope: CoroutineScope
    private val keyChangesScope: CoroutineScope
    private val recovery: SessionRecovery
    private val safety: SafetyNumbers
    private val keyChanges: KeyChanges
    private val rescan: ContactRescan
    private val contactDeletion: ContactDeletion
    private val inbox: RelayInviteInbox
    private val relaySwitchError = MutableStateFlow<String?>(null)
    private val mainInvites: RelayInviteController
    private val wipe: AccountWipe
    private val identityCreator: IdentityCreator
    internal val launchWipe: LaunchWipeGate
    /**
     * Starts false. As an AtomicBoolean, a compareAndSet(false, true) on it succeeds for only one
     * caller.
     */
    private val launchCounted = AtomicBoolean(false)
    private val wiping: MutableStateFlow<Boolean>
    private val onboardingFactory: ViewModelProvider.Factory
    /**
     * Ordered label-and-stage pairs, each stage a suspending handler for a stamped core event.
     * launchSteps below follows the same pattern without an argument.
     */
    private val routeStages: List<Pair<String, suspend (CoreEventDispatcher.Stamped) -> Unit>>
    private val launchSteps: List<Pair<String, suspend () -> Unit>>
    private val coverIo: CoroutineDispatcher
    private var videoProbe: () -> VideoSupport
    /**
     * videoProbe runs once, on first access. Reassigning videoProbe afterwards does not change the
     * cached result.
     */
    private val videoSupport: VideoSupport by lazy { videoProbe() }
    private var network: NetworkWatch

}
