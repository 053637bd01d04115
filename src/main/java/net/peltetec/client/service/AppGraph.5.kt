package net.peltetec.client.service

import android.util.Log
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.core.CoreEventDispatcher
import net.peltetec.client.service.call.video.VideoSupport
import net.peltetec.client.service.media.VoiceRecorder

// Key rotation, the identity reset, event routing, the start routine, the
// cover traffic and keepalive updates, and the video support lookup. Members
// used here and declared elsewhere in this class:
//   val settings: SettingsStore
//   val background: BackgroundReceiving
//   val core: CoreApi
//   val contacts: ContactService
//   val connection: ConnectionService
//   val mediaMemory: MediaMemory
//   val voiceRecorder: VoiceRecorder
//   val dispatcher: CoreEventDispatcher
//   val notifier: MessageNotifier
//   val disappearing: DisappearingMessages
//   val chat: ChatService
//   val recovery: SessionRecovery
//   val keyChanges: KeyChanges
//   val wipe: AccountWipe
//   internal fun watchAppAndNetwork()
class AppGraph {

    /**
     * Volatile because the coverIo coroutines read it off the thread that updates it.
     */
    @Volatile
    private var inForeground: Boolean
    private val appScope: CoroutineScope
    private val recorderLazy: Lazy<VoiceRecorder>
    private val coverIo: CoroutineDispatcher

    // Gate that holds account work until a wipe left over from an earlier
    // process has finished.
    internal val launchWipe = LaunchWipeGate()
    val wiping = MutableStateFlow(false)
    val onboardingFactory: ViewModelProvider.Factory
    internal val routeStages: List<Pair<String, suspend (CoreEventDispatcher.Stamped) -> Unit>>
    internal val launchSteps: List<Pair<String, suspend () -> Unit>>

    /** Rotates the own keys, handing the identities of all pinned contacts to the rotation. */
    suspend fun rotateKeys(): RotationResult = appScope.async(Dispatchers.IO) {
        // The pin list is snapshotted once, so contacts pinned during the rotation are not handed
        // to it.
        val identities = contacts.pinSnapshot().pins.map { it.identity }
        connection.rotateOwnKeys { core.rotateKeys(identities) }
    }.await()

    /**
     * Tears down the services and local state, then wipes the account. The
     * cleanup in the finally block runs even when disconnecting or forgetting
     * chats fails.
     */
    suspend fun resetIdentityNow(): String = appScope.async(Dispatchers.IO) {
        // Raised before any teardown so observers see the wipe while services are still shutting
        // down.
        wiping.value = true
        background.stopForReset()
        recovery.close()
        try {
            disappearing.forget()
            connection.disconnectForLogout()
            chat.forget()
            keyChanges.forget()
        } finally {
            recovery.forget()
            // The lazy recorder is checked first so a reset never creates a recorder just to
            // cancel it.
            if (recorderLazy.isInitialized()) voiceRecorder.cancel()
            mediaMemory.clear()
            notifier.forget()
            withContext(Dispatchers.Main) { onIdentityReset() }
        }
        // Runs only when the try block completed. An exception there still runs the cleanup in
        // finally, then propagates and skips the wipe.
        wipe.reset()
    }.await()

    /** Route one core event through every stage in order. */
    internal suspend fun route(s: CoreEventDispatcher.Stamped) {
        // Stages run one after another on the caller's coroutine. A stage that throws skips the
        // later stages, and the exception ends the collector in start().
        routeStages.forEach { (_, handler) -> handler(s) }
    }

    /**
     * Brings the app online: finish or discard any wipe interrupted in a
     * previous process, then route core events and observe status changes.
     */
    fun start() {
        appScope.launch(Dispatchers.IO) {
            launchWipe.resume { finishAccountWipe() }
        }
        appScope.launch {
            dispatcher.stampedEvents.collect { route(it) }
        }
        appScope.launch(Dispatchers.IO) {
            chat.statusChanges.collect { status -> liveness.setStatus(status) }
        }
        watchAppAndNetwork()
    }

    /** Applies the persisted extra-traffic setting to the running client. */
    // The foreground state is passed along so the core can gate the chaff rate.
    fun applyCoverTraffic() {
        // inForeground is read when the coroutine runs, not when this is called.
        appScope.launch(coverIo) { core.setCoverTraffic(settings.extraTrafficProtection, inForeground) }
    }

    // Keeps the connection alive while backgrounded; runs on coverIo like
    // applyCoverTraffic above.
    fun applyKeepalive() {
        // The keepalive is on exactly when the app is not in the foreground.
        appScope.launch(coverIo) { core.setBackgroundKeepalive(!inForeground) }
    }

    /** Probes the video-call capabilities of this device: hardware H.264
        decoding via MediaCodec, with the software encoder for sending. */
    internal var videoProbe: () -> VideoSupport = {
        VideoSupport(
            decode = android.media.MediaCodecList(android.media.MediaCodecList.REGULAR_CODECS)
                .codecInfos.any { !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", true) } },
            encode = true, softwareEncoder = true,
        )
    }
    /**
     * The probe runs at most once. Its result, including the fallback after a failure, is cached
     * for the life of this object.
     */
    val videoSupport: VideoSupport by lazy {
        try { videoProbe() } catch (e: Exception) {
            Log.w("AppGraph", "video probe failed; treating video as receive-only: $e")
            VideoSupport(decode = false, encode = false, softwareEncoder = false)
        }
    }

    /** Pushes the capability verdict and the user's 1080p preference into the
     *  core; falls back to no video support if the probe fails. */
    private fun applyVideoConfigNow() {
        val sup = try { videoSupport } catch (_: Exception) {
            VideoSupport.NONE
        }
        core.callVideoConfigure(sup.mask, settings.videoQuality1080, sup.softwareEncoder)
    }

}
