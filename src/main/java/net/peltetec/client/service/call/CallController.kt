package net.peltetec.client.service.call

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.peltetec.client.core.CallStart
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreError
import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.CallDirection
import net.peltetec.client.model.CallEntry
import net.peltetec.client.model.CallEvent
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallResult
import net.peltetec.client.model.CallUi
import net.peltetec.client.model.VideoAvailability
import net.peltetec.client.model.VideoNotice
import net.peltetec.client.model.VideoUi
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.call.video.VideoPlatform

/**
 * Owns the live call: places, answers and ends it through the core, mirrors the core's call
 * events into [current], and drives the platform's call, audio route and camera.
 */
class CallController(
    internal val core: CoreApi,
    internal val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val contactByIdentity: suspend (String) -> ContactEntity?,
    private val contactById: suspend (String) -> ContactEntity?,
    private val log: CallLog,
    private val platform: CallPlatform,
    private val video: VideoPlatform,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    internal val ui = MutableStateFlow<CallUi?>(null)
    val current: StateFlow<CallUi?> = ui

    /** Serialises every camera decision. */
    private val videoLock = Mutex()
    /** Two-way lifecycle edges are owned by one queue, preserving their real order. */
    private val lifecycleChanges = Channel<Boolean>(Channel.UNLIMITED)
    /** Serialises event draining. */
    private val drainLock = Mutex()

    init {
        scope.launch { for (stopped in lifecycleChanges) onBackground(stopped) }
        // trySend on an UNLIMITED channel does not suspend, so the platform callback never blocks,
        // and the single consumer above applies the edges one by one in arrival order.
        video.setLifecycleListener { lifecycleChanges.trySend(it) }
        // Each failure runs in its own coroutine, but onCameraFailed rechecks cameraRunning under
        // the lock, so the order in which they run does not matter.
        video.setCameraFailedListener { scope.launch { onCameraFailed() } }
    }

    internal var noticeSeq = 0
    private var routedForVideo: String? = null
    /** The backgrounded state last applied to the camera, so only a real transition acts. */
    private var backgroundApplied = false

    // Two separate facts, OR'd into [backgrounded] — never overwritten into one boolean.
    private var lifecycleStopped = false
    private var inPip = false
    private var cameraBeforeBackground = false

    private val backgrounded: Boolean get() = lifecycleStopped || inPip

    /** A call is live until it is ENDED. */
    val inCall: Boolean get() = ui.value?.let { it.phase != CallPhase.ENDED } == true

    /**
     * Applies [change] to the live call (optionally only the one with [callId]) and returns the
     * new state, or null if there was no such live call. The platform hears of every change
     * except while the call is still ringing in.
     */
    internal fun mutate(callId: String? = null, change: (CallUi) -> CallUi): CallUi? {
        var changed: CallUi? = null
        // ui.update can run its lambda more than once when another writer races it, so each
        // attempt sets changed itself and a retried attempt never leaves a stale value from an
        // earlier one.
        ui.update { live ->
            if (live != null && live.phase != CallPhase.ENDED && (callId == null || live.callId == callId)) {
                change(live).also { changed = it }
            } else {
                changed = null
                live
            }
        }
        val next = changed
        // A call still ringing in is shown through ringIncoming; the platform call starts only
        // once it is answered (see answer), so ringing-phase changes are not pushed to it.
        if (next != null && next.phase != CallPhase.INCOMING) platform.updateCall(next)
        return next
    }

    /** The result of placing a call. */
    sealed interface PlaceOutcome {
        data object Started : PlaceOutcome
        /** Could not start; [message] is shown to the user. */
        data class Refused(val message: String) : PlaceOutcome
    }

    /** Place an outgoing voice call to the contact with [contactId]. */
    suspend fun place(contactId: String): PlaceOutcome = start(contactId, wantVideo = false)

    /** Place a video call; it is placed as voice if the camera can't be used right now. */
    suspend fun placeVideo(contactId: String): PlaceOutcome = start(contactId, wantVideo = true)

    private suspend fun start(contactId: String, wantVideo: Boolean): PlaceOutcome =
        withContext(io) {
            // This covers only the call shown here; the core's own CALL_IN_PROGRESS refusal below
            // gets the same message.
            if (inCall) return@withContext PlaceOutcome.Refused("You're already in a call")
            val contact = contactById(contactId)
                ?: return@withContext PlaceOutcome.Refused("Call failed")

            // Video only when the camera may be used now: granted, and the app in the foreground.
            val videoCall = wantVideo && videoLock.withLock { video.cameraGranted() && !backgrounded }
            // Placed and shown under drainLock: a drain that the core's signal starts meanwhile
            // would otherwise take this call's Ringing before the call is shown, and drop it.
            val start = drainLock.withLock {
                val start = if (videoCall) core.callPlaceVideo(contact.identityKey)
                            else core.callPlace(contact.identityKey)
                if (start !is CallStart.Started) {
                    val code = (start as CallStart.Failed).code
                    return@withContext PlaceOutcome.Refused(when (code) {
                        CoreError.RELAY_NO_CALLS.code ->
                            "Your relay needs an update for calls"
                        CoreError.RELAY_NO_VIDEO.code ->
                            "Your relay needs an update for video"
                        CoreError.CALL_IN_PROGRESS.code -> "You're already in a call"
                        else -> "Call failed"
                    })
                }

                val ui = CallUi(
                    callId = start.callId,
                    contactId = contact.id,
                    name = contact.displayName,
                    direction = CallDirection.OUTGOING,
                    phase = CallPhase.CALLING,
                    video = VideoUi(isVideoCall = videoCall, camera = videoCall),
                    safetyCompared = contact.safetyNumberComparedAt != null,
                )
                this@CallController.ui.value = ui
                platform.startCall(ui)
                start
            }
            if (videoCall) {
                videoLock.withLock {
                    val live = this@CallController.ui.value
                    // While waiting for the lock, the call may have ended or been replaced, and
                    // the camera must not open for a call that is no longer live.
                    if (live?.callId != start.callId || live.phase == CallPhase.ENDED) return@withLock
                    if (!video.startCamera(frontFacing = true)) {
                        // A failed open must roll back the send half as well as the capture half.
                        core.callVideoSetCamera(on = false)
                        mutate(start.callId) { it.copy(video = it.video.copy(camera = false)) }
                    }
                }
            }
            // Applies whatever the core queued after placing, such as Ringing, so the UI does not
            // wait for the next drain.
            drainEvents()
            PlaceOutcome.Started
        }

    suspend fun answer(camera: Boolean = false, callId: String? = null) = withContext(io) {
        val call = ui.value ?: return@withContext
        if (call.phase != CallPhase.INCOMING || (callId != null && call.callId != callId)) return@withContext
        platform.stopRinging(call.callId)
        // A nonzero return means the core did not accept the answer.
        if (core.callAnswer(call.callId) != 0) {
            // The core refused the answer. Drained first, as in decline: an Ended event the core
            // queued (the caller hung up) ends and logs the call with its own result. Without one,
            // the ring ends here as missed and is logged here.
            drainEvents()
            var missed: CallUi? = null
            ui.update { live ->
                if (live != null && live.callId == call.callId && live.phase == CallPhase.INCOMING) {
                    missed = live
                    live.copy(
                        phase = CallPhase.ENDED,
                        endText = CallCopy.endText(live.direction, CallResult.MISSED, live.name),
                    )
                } else {
                    live
                }
            }
            missed?.let { log.record(it.contactId, CallEntry(it.direction, CallResult.MISSED, 0, it.video.agreed), clock()) }
            platform.stopCall(call.callId)
            stopVideo()
            scheduleDismiss(call.callId)
        } else {
            var connecting: CallUi? = null
            ui.update { live ->
                if (live != null && live.callId == call.callId && live.phase == CallPhase.INCOMING) {
                    live.copy(phase = CallPhase.CONNECTING).also { connecting = it }
                } else {
                    live
                }
            }
            // Null when the call changed or ended between the read above and this update; no
            // platform call is started for it then.
            connecting?.let(platform::startCall)
            if (camera && call.video.isVideoCall) videoLock.withLock {
                // The camera is not opened while the device is locked, in the background or
                // without permission; the call still proceeds as voice.
                if (!video.cameraGranted() || video.keyguardLocked() || backgrounded) return@withLock
                turnCameraOn(call.callId)
            }
        }
        drainEvents()
    }

    /** Decline a ringing call. If the core rejects the decline no Ended event follows, so the
     * call is ended and logged here as missed. */
    suspend fun decline() = withContext(io) {
        val call = ui.value ?: return@withContext
        if (call.phase != CallPhase.INCOMING) return@withContext
        platform.stopRinging(call.callId)
        val sent = core.callDecline(call.callId, busy = false)
        // Drained before the fallback, so an Ended event from the core, if one came, ends the call
        // with its own result and endHere then finds it already ENDED.
        drainEvents()
        if (sent != 0) endHere(call.callId, CallResult.MISSED, record = true)
    }

    /** End whatever is still open: during ringing it's a decline, otherwise a hang-up. */
    suspend fun end() = withContext(io) {
        val call = ui.value ?: return@withContext
        if (call.phase == CallPhase.ENDED) return@withContext
        if (call.phase == CallPhase.INCOMING) {
            decline()
            return@withContext
        }
        // A hang-up the core rejects brings no Ended event, so the call is ended here instead.
        val sent = core.callEnd(call.callId)
        drainEvents()
        if (sent != 0) {
            // A rejected hang-up still needs a result. ACTIVE counts as completed, CONNECTING as
            // failed, and CALLING or RINGING as cancelled.
            val result = when (call.phase) {
                CallPhase.ACTIVE -> CallResult.COMPLETED
                CallPhase.CONNECTING -> CallResult.FAILED
                else -> CallResult.CANCELLED
            }
            endHere(call.callId, result, record = true)
        }
    }

    /** Mark the call ENDED locally, optionally log it, stop ringing, the platform call and video,
     * and schedule the dismissal. A later Ended event from the core then finds it already ENDED. */
    private suspend fun endHere(callId: String, result: CallResult, record: Boolean) {
        var call: CallUi? = null
        ui.update { live ->
            if (live != null && live.callId == callId && live.phase != CallPhase.ENDED) {
                call = live
                live.copy(
                    phase = CallPhase.ENDED,
                    endText = CallCopy.endText(live.direction, result, live.name),
                )
            } else {
                live
            }
        }
        val ended = call ?: return
        if (record) {
            // The duration runs from connection to now. Connected at 10_000 ms and ended at 73_500
            // ms gives 63 s; a clock earlier than connectedAtMs clamps to 0, and a call that never
            // connected logs 0.
            val secs = ended.connectedAtMs?.let { ((clock() - it) / 1000).coerceAtLeast(0).toInt() } ?: 0
            log.record(ended.contactId, CallEntry(ended.direction, result, secs, ended.video.agreed), clock())
        }
        platform.stopRinging(callId)
        platform.stopCall(callId)
        stopVideo()
        scheduleDismiss(callId)
    }

    /** Toggle the mic in the core and mirror it in the UI. */
    suspend fun setMuted(muted: Boolean): CallUi? = withContext(io) {
        core.callSetMuted(muted)
        mutate { it.copy(muted = muted) }
    }

    fun setRoute(route: AudioRoute) {
        platform.setRoute(route)
        mutate { it.copy(route = route) }
    }

    fun setSpeaker(on: Boolean) {
        setRoute(if (on) AudioRoute.SPEAKER else AudioRoute.EARPIECE)
    }

    fun onRoutes(available: List<AudioRoute>, current: AudioRoute) {
        mutate { it.copy(route = current, routes = available) }
    }

    /** Turn the local camera on or off for a live, answered call. */
    suspend fun setCamera(on: Boolean, callId: String? = null) = withContext(io) {
        videoLock.withLock {
            val call = ui.value?.takeUnless {
                it.phase == CallPhase.ENDED || it.phase == CallPhase.INCOMING || (callId != null && it.callId != callId)
            } ?: return@withContext
            if (on) {
                if (!call.video.camera && video.cameraGranted() && !backgrounded) turnCameraOn(call.callId)
            } else {
                cameraBeforeBackground = false   // an explicit off overrides a pending resume
                if (call.video.camera) {
                    core.callVideoSetCamera(on = false)   // stop the peer receiving us, then release the camera
                    video.stopCamera()
                    mutate(call.callId) { it.copy(video = it.video.copy(camera = false)) }
                }
            }
        }
    }

    /** Ask the core to send video, then open the camera; a refusal the user can act on
     *  becomes a notice. */
    private fun turnCameraOn(callId: String) {
        val call = ui.value
        if (call?.callId != callId || call.phase == CallPhase.ENDED) return
        // Falls back to the front camera if the call is no longer the one asked for.
        val front = ui.value?.takeIf { it.callId == callId }?.video?.frontCamera ?: true
        val result = core.callVideoSetCamera(on = true)
        if (result == 0) {
            // The core already agreed to send, so if the camera does not open, sending is switched
            // back off and the UI keeps camera off.
            if (video.startCamera(front)) mutate(callId) { it.copy(video = it.video.copy(camera = true)) }
            else core.callVideoSetCamera(on = false)
            return
        }
        // Codes without a notice leave the UI unchanged.
        noticeFor(result)?.let { showNotice(callId, it) }
    }

    /** The notice explaining a core refusal code, or null if there is none to show. */
    private fun noticeFor(result: Int): VideoNotice? = when (result) {
        CoreError.VIDEO_UNAVAILABLE.code -> VideoNotice.UNAVAILABLE_PEER
        CoreError.RELAY_NO_VIDEO.code -> VideoNotice.RELAY
        CoreError.VIDEO_TOO_SOON.code -> VideoNotice.STAYED_ON_VOICE
        else -> null
    }

    /** Answer the peer's request to switch to video. */
    suspend fun respondVideo(accept: Boolean, callId: String? = null) = withContext(io) {
        videoLock.withLock {
            val call = ui.value?.takeUnless { it.phase == CallPhase.ENDED || (callId != null && it.callId != callId) } ?: return@withContext
            val result = core.callVideoRespond(accept)
            // The request card goes as soon as it is answered.
            mutate(call.callId, ResetVideoResponse)
            // The response is sent whatever the camera state; the camera opens only if the core
            // accepted it and the camera may be used right now.
            if (accept && result == 0 && video.cameraGranted() && !video.keyguardLocked() && !backgrounded) {
                turnCameraOn(call.callId)
            }
        }
    }

    /** Flip between the front and back camera. */
    suspend fun switchCamera() = withContext(io) {
        val switched = videoLock.withLock {
            val call = ui.value?.takeUnless { it.phase == CallPhase.ENDED || !it.video.camera } ?: return@withContext
            video.switchCamera().also { if (it) mutate(call.callId) { u -> u.copy(video = u.video.copy(frontCamera = !u.video.frontCamera)) } }
        }
        // A restart that failed left the camera stopped; the UI follows it off.
        if (!switched) recoverCameraFailure()
    }

    /** The host's lifecycle stop or start; capture pauses while backgrounded. */
    suspend fun onBackground(stopped: Boolean) = withContext(io) {
        videoLock.withLock {
            lifecycleStopped = stopped
            reconcileBackground()
        }
    }

    /** The camera stopped on its own; the UI follows only if capture really is down. */
    internal suspend fun onCameraFailed() = withContext(io) {
        videoLock.withLock {
            // Level, not edge: only act if the capture really is down.
            if (video.cameraRunning()) return@withContext
            cameraBeforeBackground = false            // it is not coming back by itself
            val call = ui.value?.takeUnless { it.phase == CallPhase.ENDED || !it.video.camera } ?: return@withContext
            mutate(call.callId) { it.copy(video = it.video.copy(camera = false)) }
        }
    }

    /** Picture-in-picture entered or left; it counts as backgrounded like a lifecycle stop. */
    suspend fun onPip(inPip: Boolean) = withContext(io) {
        videoLock.withLock {
            this@CallController.inPip = inPip
            reconcileBackground()
        }
    }

    private fun reconcileBackground() {
        // Act only on a real transition, and always on one.
        val shouldStop = backgrounded
        // Stop and PiP can overlap. For example, a lifecycle stop followed by entering PiP leaves
        // backgrounded true both times, so the second call returns here and the camera is not
        // stopped twice.
        if (shouldStop == backgroundApplied) return
        backgroundApplied = shouldStop
        val call = ui.value?.takeUnless { it.phase == CallPhase.ENDED }
        if (shouldStop) {
            if (call?.video?.camera == true) {
                // Remembered so the camera that background turned off comes back on return; an
                // explicit off, a camera failure or stopVideo clears it.
                cameraBeforeBackground = true
                core.callVideoSetCamera(on = false)   // stop the peer receiving us, then release the camera
                video.stopCamera()
                mutate(call.callId) { it.copy(video = it.video.copy(camera = false)) }
            }
        } else if (cameraBeforeBackground) {
            cameraBeforeBackground = false
            // Resume the camera that background stopped, if it may still be used.
            if (call != null && video.cameraGranted() && !video.keyguardLocked()) turnCameraOn(call.callId)
            else call?.let { mutate(it.callId) { u -> u.copy(video = u.video.copy(camera = false)) } }
        }
    }

    /** Dismiss the transient line before its timer does. */
    fun dismissNotice() {
        mutate { it.copy(video = it.video.copy(notice = null)) }
    }

    /** Show a transient line, then take it back. The generation guards against a newer notice
     *  being erased by an older timer. */
    private fun showNotice(callId: String, notice: VideoNotice) {
        // Generations keep timers apart. Notice A gets 1 and notice B gets 2 three seconds later;
        // when A's timer fires at 5 s, noticeSeq is 2, so B stays up until its own timer.
        val generation = ++noticeSeq
        mutate(callId) { it.copy(video = it.video.copy(notice = notice)) }
        scope.launch {
            delay(NOTICE_MS)
            mutate(callId) { if (noticeSeq == generation) it.copy(video = it.video.copy(notice = null)) else it }
        }
    }

    /** Release all local and remote video and forget a pending resume. */
    private suspend fun stopVideo() {
        videoLock.withLock {
            cameraBeforeBackground = false
            video.stopAll()
        }
    }

    private suspend fun applyVideo(e: CallEvent.Video) {
        videoLock.withLock {
            // Video events for another call, or for an ended one, are ignored.
            val call = ui.value?.takeIf { it.callId == e.callId && it.phase != CallPhase.ENDED } ?: return@withLock
            val prior = call.video
            mutate(e.callId) { it.copy(video = it.video.copy(
                agreed = e.agreed,
                camera = e.camera,
                peerCamera = e.peerCamera,
                peerShown = e.peerShown,
                pausedIn = e.pausedIn,
                banner = e.banner,
                request = e.requestIn,
                available = e.available,
            )) }
            // Decode the peer's video only while it is shown.
            if (e.peerShown != prior.peerShown) {
                if (e.peerShown) video.startRemote(codec = when (e.codec) {
                    "h264" -> 1
                    "h265" -> 0
                    else -> null
                })
                else video.stopRemote()
            }
            // Video became unavailable during a video call: explain why, and stop sending.
            if (prior.isVideoCall && e.available != prior.available) {
                val notice = when (e.available) {
                    VideoAvailability.PEER -> VideoNotice.UNAVAILABLE_PEER
                    VideoAvailability.RELAY -> VideoNotice.RELAY
                    else -> null
                }
                if (notice != null) {
                    showNotice(e.callId, notice)
                    if (prior.camera) {
                        core.callVideoSetCamera(on = false)
                        video.stopCamera()
                        mutate(e.callId) { it.copy(video = it.video.copy(camera = false)) }
                    }
                }
            }
            // Claim the speaker once per call, when agreed video first shows a camera, unless a
            // headset is connected. After that the user owns the route.
            if (e.agreed && (e.camera || prior.camera || e.peerCamera) && routedForVideo != e.callId) {
                // Marked before the headset check, so if a headset is present at this moment, the
                // speaker is never claimed for this call, even after the headset goes.
                routedForVideo = e.callId
                ui.value?.let { live ->
                    if (live.route == AudioRoute.EARPIECE) {
                        // Leaving the whole locked block is fine here because routing is the last
                        // step.
                        if (live.routes.any { it == AudioRoute.BLUETOOTH || it == AudioRoute.WIRED }) return@withLock
                        setRoute(AudioRoute.SPEAKER)
                    }
                }
            }
        }
    }

    private suspend fun applyVideoDeclined(e: CallEvent.VideoDeclined) {
        videoLock.withLock {
            val live = ui.value?.takeIf { it.callId == e.callId && it.phase != CallPhase.ENDED } ?: return@withLock
            // Capture is released only if it was on, but the UI is set to camera off either way.
            if (live.video.camera) video.stopCamera()
            mutate(e.callId) { it.copy(video = it.video.copy(camera = false)) }
            showNotice(e.callId, VideoNotice.STAYED_ON_VOICE)
        }
    }

    /**
     * Pull every buffered core event and apply it in order. Events for calls this device isn't
     * showing are ignored, except an incoming ring, which starts one.
     */
    suspend fun drainEvents() = withContext(io) {
        drainLock.withLock {
            while (true) {
                // Reads until the core has nothing buffered; drainLock keeps two concurrent drains
                // from interleaving events out of order.
                val json = core.callPollEvent() ?: break
                // Events that cannot be decoded are skipped and do not stop the drain.
                CallEvent.decode(json)?.let { apply(it) }
            }
        }
    }

    private suspend fun apply(e: CallEvent) {
        when (e) {
            is CallEvent.Outgoing -> Unit // place() already shows the call
            is CallEvent.Ringing -> mutate(e.callId) { it.copy(phase = CallPhase.RINGING) }
            is CallEvent.Incoming -> {
                val contact = contactByIdentity(e.peer)
                if (contact == null) {
                    core.callDecline(e.callId, busy = false)          // not a contact: drop it
                    return
                }
                // A call in progress elsewhere on the device also makes this one busy.
                if (inCall || platform.inRegularCall()) {
                    // Only one call at a time: an incoming ring with a call already live is
                    // a busy-decline, never a second UI.
                    core.callDecline(e.callId, busy = true)
                    return
                }
                val ui = CallUi(
                    callId = e.callId,
                    contactId = contact.id,
                    name = contact.displayName,
                    direction = CallDirection.INCOMING,
                    phase = CallPhase.INCOMING,
                    video = VideoUi(isVideoCall = e.video),
                    safetyCompared = contact.safetyNumberComparedAt != null,
                )
                this.ui.value = ui
                platform.ringIncoming(ui)
            }
            is CallEvent.Connecting ->
                // The handoff matches either the current call id or the one it replaced.
                ui.value?.let { live ->
                    if (live.phase != CallPhase.ENDED && (live.callId == e.callId || live.callId == e.replaced)) {
                        if (live.phase == CallPhase.INCOMING) platform.stopRinging(live.callId)
                        // The core replaced the call id: the platform call under the old id is
                        // stopped and restarted under the new one.
                        if (live.callId != e.callId) platform.stopCall(live.callId)
                        val connecting = live.copy(callId = e.callId, phase = CallPhase.CONNECTING)
                        this.ui.value = connecting
                        platform.startCall(connecting)
                    }
                }
            // connectedAtMs, the event's connect moment, is what endHere uses to work out the
            // duration of a hang-up the core rejected.
            is CallEvent.Connected -> mutate(e.callId, SetActive(e))
            is CallEvent.Status -> mutate(e.callId, SetStatus(e))
            is CallEvent.Ended -> {
                // The call is logged before the UI shows it ENDED.
                contactByIdentity(e.peer)?.let {
                    // Logged for any known peer, even when the ended call is not the one on
                    // screen; a non-positive start time falls back to now.
                    log.record(it.id, CallEntry(e.direction, e.result, e.durationSecs, e.video), e.startedAtMs.takeIf { m -> m > 0 } ?: clock())
                }
                var ended = false
                ui.update { live ->
                    ended = false
                    if (live != null && live.callId == e.callId && live.phase != CallPhase.ENDED) {
                        ended = true
                        live.copy(
                            phase = CallPhase.ENDED,
                            endText = CallCopy.endText(live.direction, e.result, live.name),
                            endDetail = if (e.result == CallResult.UNREACHABLE && live.direction == CallDirection.OUTGOING) "They may need to update pelteTec." else null,
                        )
                    } else {
                        live
                    }
                }
                // A duplicate Ended, or one arriving after endHere already ended the call, does
                // nothing, so stopping and dismissing happen once per call.
                if (!ended) return
                // A ring must never be left playing with no call to answer.
                platform.stopRinging(e.callId)
                platform.stopCall(e.callId)
                stopVideo()
                scheduleDismiss(e.callId)
            }
            is CallEvent.Video -> applyVideo(e)
            is CallEvent.VideoRequest -> mutate(e.callId) { it.copy(video = it.video.copy(request = true)) }
            is CallEvent.VideoDeclined -> applyVideoDeclined(e)
        }
    }

    /** Keep the line briefly, then clear — long enough to read, not to linger. */
    private fun scheduleDismiss(callId: String) {
        scope.launch {
            delay(ENDED_SHOWN_MS)
            // Cleared only if this same call is still ENDED, so a call placed or rung in during
            // the delay is kept.
            ui.update { live ->
                if (live != null && live.callId == callId && live.phase == CallPhase.ENDED) null else live
            }
        }
    }

    companion object {
        /** How long the ended line stays before the call screen lets go. */
        const val ENDED_SHOWN_MS = 2_000L
        /** How long a transient, NON-terminal line holds. */
        const val NOTICE_MS = 5_000L
    }
}
