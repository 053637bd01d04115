package net.peltetec.client.service.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.CallDirection
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Android [CallPlatform]: notifications + foreground service + [CallAudio] I/O wiring + [ProximityLock]
 * + Telecom system-call registration. Confines every Android call dependency to this class; the engine
 * sees only the [CallPlatform] interface.
 */
class AndroidCallPlatform(
    private val context: Context,
    private val telecom: TelecomSeam,
    private val notifications: CallNotifications,
    private val audioFactory: () -> CallAudio,
    private val proximity: ProximityLock?,
    private val scope: CoroutineScope,
    private val onSystemEnd: suspend () -> Unit,
    private val onSystemAnswer: suspend () -> Unit,
    private val onRoutes: (List<AudioRoute>, AudioRoute) -> Unit = { _, _ -> },
    /** Called at the end of every [stopCall] that tore a call down. */
    private val onCallOver: () -> Unit = {},
    private val micGranted: () -> Boolean = { context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED },
    private val audioMode: () -> Int = { context.getSystemService(AudioManager::class.java).mode },
    private val serviceStart: () -> Unit = { CallService.start(context) },
    private val serviceStop: () -> Unit = { CallService.stop(context) },
) : CallPlatform {
    private var audio: CallAudio? = null
    // Only used so stopCall knows whether to cancel the incoming notification.
    private var ringing: String? = null
    /** Id of the call whose audio is running; written under [lock]. */
    @Volatile private var started: String? = null
    private val lock = Any()
    // Call ids currently registered with Telecom; each is removed from Telecom once.
    private val added: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Per-call Telecom listener → the app's answer/disconnect/route hooks. Proximity is attached only to the
     *  call currently running audio. */
    private fun events(callId: String) = object : TelecomEvents {
        override suspend fun onAnswer() = onSystemAnswer()
        // Qualified with the outer instance; the bare name would call this override and recurse.
        override suspend fun onSystemEnd() = this@AndroidCallPlatform.onSystemEnd()
        override fun onRoutes(available: List<AudioRoute>, current: AudioRoute) {
            // Hold proximity only while the started call is routed to the earpiece; otherwise release it.
            synchronized(lock) {
                if (started == callId && current == AudioRoute.EARPIECE) proximity?.acquire() else proximity?.release()
            }
            // Forwarded outside the lock.
            this@AndroidCallPlatform.onRoutes(available, current)
        }
    }

    private fun addToTelecom(ui: CallUi, incoming: Boolean) {
        // Registers each callId with Telecom at most once, keyed on [added].
        if (added.add(ui.callId)) telecom.add(ui.callId, ui.name, incoming, ui.video.isVideoCall, events(ui.callId))
    }

    override fun inRegularCall(): Boolean {
        // Our own call is running, so the audio mode is ours.
        if (started != null) return false
        // Any call or communication mode while no call of ours is running counts as a regular
        // call.
        return audioMode() in setOf(AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION,
            AudioManager.MODE_CALL_SCREENING)
    }

    override fun ringIncoming(ui: CallUi) {
        synchronized(lock) { ringing = ui.callId }
        notifications.postIncoming(ui)
        addToTelecom(ui, incoming = true)
    }

    override fun stopRinging(callId: String) {
        synchronized(lock) { if (ringing == callId) ringing = null }
        notifications.cancelIncoming()
    }

    override fun startCall(ui: CallUi) {
        // Read under the lock, but stopCall runs outside it because it takes the lock itself and
        // stops audio unlocked.
        val supersede = synchronized(lock) { started }?.takeIf { it != ui.callId }
        // A different call that is still running is torn down before this one claims [started].
        if (supersede != null) stopCall(supersede)
        val created = synchronized(lock) {
            // Starting the call that is already running is a no-op.
            if (started == ui.callId) return
            started = ui.callId
            // Created and stored under the lock together with started, so stopCall always sees a
            // matching pair.
            val created = audioFactory()
            audio = created
            if (ui.direction == CallDirection.OUTGOING) {
                addToTelecom(ui, incoming = false)
            } else {
                // Incoming: the user accepted it in our UI, so answer the Telecom call.
                scope.launch { telecom.answer(ui.callId) }
            }
            // Promote to a microphone foreground service only when the mic permission is granted;
            // a refused service start is logged and the call goes on.
            if (micGranted()) {
                try {
                    serviceStart()
                } catch (e: IllegalStateException) {
                    RLog.w(LogEvent.CALL_SERVICE_REFUSED)
                } catch (e: SecurityException) {
                    RLog.w(LogEvent.CALL_SERVICE_REFUSED)
                }
            } else {
                RLog.w(LogEvent.CALL_SERVICE_REFUSED)
            }
            created
        }
        // Audio is started after the lock is released, as stopCall also stops it unlocked.
        created.start()
    }

    override fun updateCall(ui: CallUi) {
        if (started != ui.callId) return   // a stale in-call re-post must never resurrect a cancelled card
        notifications.postOngoing(ui)
        // Re-assert Telecom ACTIVE on every ACTIVE update.
        if (ui.phase == CallPhase.ACTIVE) scope.launch { telecom.setActive(ui.callId) }
    }

    override fun stopCall(callId: String) {
        // Decide what to tear down under the lock, but stop audio and notify outside it.
        var owned = false
        var staleTelecom = false
        var toStop: CallAudio? = null
        var wasRinging = false
        synchronized(lock) {
            owned = started == callId
            // remove() is true only for the first caller, so telecom.end runs at most once per
            // registration, even for a call that never started audio, such as an incoming call
            // stopped while ringing.
            staleTelecom = added.remove(callId)
            // An unknown or already stopped call returns here without calling onCallOver.
            if (!owned && !staleTelecom) return
            if (owned) started = null
            toStop = if (owned) audio.also { audio = null } else null
            // Released whether or not this call owned the audio.
            proximity?.release()
            wasRinging = ringing == callId
            if (wasRinging) ringing = null
        }
        toStop?.stop()
        // The foreground service and the ongoing card belong only to the call that owned the
        // audio.
        if (owned) { serviceStop(); notifications.cancelOngoing() }
        if (wasRinging) notifications.cancelIncoming()
        if (staleTelecom) telecom.end(callId)   // remove a Telecom registration we added, ringing or active
        // Runs last, after audio, service, notifications and Telecom are torn down.
        onCallOver()
    }

    override fun setRoute(route: AudioRoute) {
        // With no running call, the route request is dropped.
        val id = started ?: return
        scope.launch { telecom.route(id, route) }
    }
}
