package net.peltetec.client.ui.call

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.peltetec.client.demo.DemoMode
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi
import net.peltetec.client.service.AppGraph

/**
 * App-level overlay: shows the live call takeover over the whole app (incoming ring,
 * then call screen) whenever there is a current call. Inert when idle.
 */
@Composable
fun CallOverlay(
    graph: AppGraph,
    /**
     * App-level minimize. Null falls back to the in-place drop to a passive
     * return-to-call bar.
     */
    onMinimize: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val collected by graph.calls.current.collectAsState()
    val call = DemoMode.shownCall(graph.kv, collected)
    val frame by graph.callVideo.remoteFrame.collectAsState()

    // A fresh call starts expanded; minimizing is remembered (rotation-safe) and
    // drops to a compact return-to-call bar across the app so it can be unminimized.
    val callId = call?.callId
    // Saveable, so it survives rotation. The safety-number state below does not, and it resets on
    // recreation.
    val minimized = rememberSaveable { mutableStateOf(false) }

    // Recorded-verification code, null while unknown, shown only on an explicit Verify tap.
    val safetyNumber = remember { mutableStateOf<String?>(null) }
    val showSafety = remember { mutableStateOf(false) }

    // The call-camera consent gate, owned here and handed into the call screen so the
    // mid-call video toggle can ask for camera permission before opening the camera.
    val gate = rememberCallGate(graph)
    val scope = rememberCoroutineScope()

    // A new call resets the minimized flag and drops any pending camera request.
    val seenCallId = rememberSaveable { mutableStateOf(callId) }
    LaunchedEffect(callId) {
        if (seenCallId.value != callId) {
            seenCallId.value = callId
            minimized.value = false
        }
        gate.cancelCamera()
    }

    // While the activity is in picture-in-picture the full-screen call steps back.
    val context = LocalContext.current
    val activity = context.findActivity()
    val configuration = LocalConfiguration.current
    // Picture-in-picture entry and exit change the configuration, and reading it here makes this
    // recompute even though isInPictureInPictureMode itself is not observable state.
    val inPip = activity != null && configuration.screenWidthDp > 0 && // dependence on config ensures recompute
        activity.isInPictureInPictureMode

    // Keeps the system picture-in-picture state in step with the call, its remote frame
    // and the minimized flag.
    LaunchedEffect(activity, call, frame, minimized.value) {
        if (activity != null) VideoPip.update(activity, call, frame, minimized.value)
    }

    Column(Modifier.fillMaxSize()) {
        // An incoming call never collapses to the bar, so a ringing call takes over even if the
        // minimized flag is still set.
        if (call != null && callBarShown(minimized.value, call.phase, inPip)) {
            ReturnToCallBar(
                ui = call,
                nowMs = { System.currentTimeMillis() },
                onClick = { minimized.value = false },
            )
        }
        // Takes whatever height the return-to-call bar leaves.
        Box(Modifier.weight(1f)) {
            // In picture-in-picture the app content is not composed at all, only the call.
            if (appContentShown(inPip)) content()
        }
    }
    // Uses the same predicate as the bar above, so the bar and the full-screen takeover are never
    // shown together.
    if (call != null && !callBarShown(minimized.value, call.phase, inPip)) {
        ReleaseKeyboard()
        if (call.phase == CallPhase.INCOMING) {
            IncomingCallScreen(
                call = call,
                onAnswer = { wantCamera -> answer(call, gate, context, graph, wantCamera) },
                onAnswerAudio = { answer(call, gate, context, graph, wantCamera = false) },
                onDecline = { graph.appScope.launch { graph.calls.decline() } },
            )
        } else {
            CallScreen(
                ui = call,
                nowMs = { System.currentTimeMillis() },
                onMute = { m -> graph.appScope.launch { graph.calls.setMuted(m) } },
                onRoute = { r -> graph.calls.setRoute(r) },
                onEnd = { graph.appScope.launch { graph.calls.end() } },
                onCompareSafety = {
                    showSafety.value = true
                    safetyNumber.value = null
                    scope.launch(Dispatchers.IO) { safetyNumber.value = graph.safety.number(call.contactId) }
                },
                onMinimize = onMinimize ?: { minimized.value = true },
                remote = graph.callVideo.remoteSlot,
                self = graph.callVideo.selfSlot,
                remoteFrame = frame,
                inPip = inPip,
                onCamera = { on ->
                    if (on) {
                        // Enabling can open the camera, so it's consent + permission gated.
                        // Turning off never touches the camera.
                        gate.runWithCamera { granted ->
                            if (granted) {
                                // Passes the id of the call this screen was drawn for, because the
                                // grant callback can run after the call has changed.
                                graph.appScope.launch { graph.calls.setCamera(on = true, callId = call.callId) }
                            }
                        }
                    } else {
                        // Turning the camera off needs no consent, so no call id is pinned here.
                        graph.appScope.launch { graph.calls.setCamera(on = false) }
                    }
                },
                onSwitch = { graph.appScope.launch { graph.calls.switchCamera() } },
                onAccept = { gate.runWithCamera { granted -> graph.appScope.launch { graph.calls.respondVideo(accept = granted, callId = call.callId) } } },
                onNotNow = { graph.appScope.launch { graph.calls.respondVideo(accept = false) } },
            )
        }
        // The sheet gets null until the background lookup fills in the number.
        if (showSafety.value) {
            SafetyNumberSheet(safetyNumber.value, onDismiss = { showSafety.value = false })
        }
    }
}

/**
 * Answer [call]. [wantCamera] is the user's choice on the ring screen (a camera answer
 * or a voice-only one); only a camera answer asks for camera permission first, and a
 * denial still answers as audio. While the keyguard is locked the camera is never
 * requested and a video answer becomes an audio one.
 */
private fun answer(
    call: CallUi?,
    gate: CallGate,
    context: Context,
    graph: AppGraph,
    wantCamera: Boolean,
) {
    // A missing call or call id answers nothing.
    val current = call ?: return
    val callId = current.callId ?: return
    gate.run {
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // A locked device never opens the camera here: a camera answer becomes an audio one
        // without asking for permission.
        val wantVideo = wantCamera && !keyguard.isKeyguardLocked
        if (wantVideo) {
            gate.runWithCamera { granted ->
                graph.appScope.launch {
                    // The keyguard is checked again after the permission prompt, since the device
                    // may lock while it is shown. A denial still answers, as audio.
                    graph.calls.answer(camera = granted && !keyguard.isKeyguardLocked, callId = callId)
                }
            }
        } else {
            graph.appScope.launch { graph.calls.answer(camera = false, callId = callId) }
        }
    }
}

/** The hosting activity, unwrapped from a possibly themed/wrapped context; null outside one. */
private fun Context.findActivity(): Activity? {
    var ctx: Context? = this
    while (ctx != null) {
        // A context that is neither an Activity nor a wrapper ends the search with null.
        when (ctx) {
            is Activity -> return ctx
            is ContextWrapper -> ctx = ctx.baseContext
            else -> return null
        }
    }
    return null
}

/** Whether a minimized call collapses to the return-to-call bar: never in picture-in-picture. */
fun callBarShown(minimized: Boolean, phase: CallPhase, inPip: Boolean): Boolean =
    minimized && !inPip && phase != CallPhase.INCOMING

/** Whether the underlying app is shown beneath a takeover: never in picture-in-picture. */
fun appContentShown(inPip: Boolean): Boolean = !inPip

/**
 * Gives up keyboard ownership on entering the call so it doesn't rise over the ring /
 * call screen. A focusable anchor takes the focus after it is cleared, and the
 * controller hides the keyboard.
 */
@Composable
fun ReleaseKeyboard() {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val anchor = remember { FocusRequester() }
    // The anchor must be composed and focusable before it can take focus in the effect below.
    Box(Modifier.focusRequester(anchor).focusable())
    LaunchedEffect(Unit) {
        // Forced, so focus is dropped even from a field that would keep it.
        focusManager.clearFocus(force = true)
        keyboard?.hide()
        // requestFocus throws if the anchor is not attached yet. The failure is ignored, because
        // the keyboard is already hidden.
        runCatching { anchor.requestFocus() }
    }
}
