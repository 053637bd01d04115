/*
 * Renders the full-screen call UI from a single CallUi snapshot and hands every user action back
 * through callbacks, keeping no call state of its own beyond a local clock and a menu flag.
 * CallScreen picks a layout: it delegates entirely to VideoCallScreen when video is in play and
 * both surface slots are supplied, and otherwise draws the audio layout. The audio layout ticks a
 * remembered timestamp so callStatus can show elapsed time. RouteControl chooses between a plain
 * speaker toggle and a route menu depending on the available routes. RoundButton is the shared
 * circular control behind the camera, mute, end and route buttons.
 */
package net.peltetec.client.ui.call

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi
import net.peltetec.client.model.VideoAvailability
import net.peltetec.client.service.call.video.RemoteFrame
import net.peltetec.client.service.call.video.SurfaceSlot
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

/** Status line under the caller's name; while active, the elapsed call time. */
fun callStatus(ui: CallUi, nowMs: Long): String = when (ui.phase) {
    CallPhase.CALLING -> "Calling…"
    CallPhase.RINGING -> "Ringing…"
    CallPhase.INCOMING -> "Incoming call"
    CallPhase.CONNECTING -> "Connecting…"
    // Elapsed whole seconds since connect; integer division truncates, so nowMs 65_500 with
    // connectedAtMs 3_000 gives 62. A null connectedAtMs falls back to nowMs itself, giving 0
    // rather than failing.
    CallPhase.ACTIVE -> CallCopy.duration(((nowMs - (ui.connectedAtMs ?: nowMs)) / 1000).toInt())
    // A null endText falls back to the generic wording.
    CallPhase.ENDED -> ui.endText ?: "Call ended"
}

/**
 * Full-screen call. Audio calls use the identity layout; when video is on,
 * the camera is on or a video request is pending, and both surface slots
 * are present, the whole screen goes to [VideoCallScreen]. It renders
 * entirely from [CallUi].
 */
@Composable
fun CallScreen(
    ui: CallUi,
    nowMs: () -> Long,
    onMute: (Boolean) -> Unit,
    onRoute: (AudioRoute) -> Unit,
    onEnd: () -> Unit,
    onCompareSafety: () -> Unit,
    onMinimize: () -> Unit,
    // Video wiring; without both slots the audio layout is shown.
    remote: SurfaceSlot? = null,
    self: SurfaceSlot? = null,
    remoteFrame: RemoteFrame? = null,
    inPip: Boolean = false,
    onCamera: (Boolean) -> Unit = {},
    onSwitch: () -> Unit = {},
    onAccept: () -> Unit = {},
    onNotNow: () -> Unit = {},
) {
    // Any one of the three video flags is enough, but without both slots the check fails and the
    // audio layout below is drawn even though video is flagged.
    val videoUi = ui.video.on || ui.video.camera || ui.video.request
    if (videoUi && remote != null && self != null) {
        VideoCallScreen(
            ui = ui,
            remote = remote,
            self = self,
            frame = remoteFrame,
            nowMs = nowMs,
            inPip = inPip,
            onCamera = onCamera,
            onSwitch = onSwitch,
            onMute = onMute,
            onRoute = onRoute,
            onEnd = onEnd,
            onAccept = onAccept,
            onNotNow = onNotNow,
            onMinimize = onMinimize,
        )
        // Returning here means none of the audio layout's remembered state, effects or back
        // handler are set up while the video screen is shown.
        return
    }
    // Tick the duration once a second while the call is active.
    var now by remember { mutableLongStateOf(nowMs()) }
    // The lambda captures the ui from the composition that launched it, so the loop condition
    // cannot change mid-run. An ACTIVE call ticks until a change to phase or connectedAtMs cancels
    // this effect and starts a new one.
    LaunchedEffect(ui.phase, ui.connectedAtMs) {
        while (ui.phase == CallPhase.ACTIVE) {
            now = nowMs()
            delay(1000)
        }
        // This is reached only when the phase was not ACTIVE at launch; it refreshes the clock
        // once so the status is not left on a stale time.
        now = nowMs()
    }
    // Back minimizes the call instead of ending it.
    BackHandler(onBack = onMinimize)

    Box(
        Modifier
            .fillMaxSize()
            .background(RC.colors.surface)
            .systemBarsPadding()
            .testTag("call.screen")
    ) {
        // top bar: minimize
        IconButton(
            onClick = onMinimize,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(RCSpace.sm)
                .testTag("call.minimize"),
        ) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = RC.colors.textSecondary) }

        // center identity
        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(top = 72.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarView(ui.name, 96.dp)
            Spacer(Modifier.height(RCSpace.lg))
            Text(ui.name, color = RC.colors.textPrimary, maxLines = 1, style = RCType.screenTitle)
            Spacer(Modifier.height(RCSpace.xs))
            // Reads the local ticking value rather than calling nowMs() directly; each tick writes
            // new state, which drives recomposition.
            Text(
                callStatus(ui, now),
                color = RC.colors.textSecondary,
                fontSize = 17.sp,
                modifier = Modifier.testTag("call.status"),
            )
            // Optional detail under the status.
            ui.endDetail?.let {
                Text(
                    it,
                    color = RC.colors.textSecondary,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = RCSpace.xs),
                )
            }
            // Reconnecting takes precedence over poor connection, and neither warning appears
            // outside ACTIVE.
            if (ui.phase == CallPhase.ACTIVE && ui.reconnecting) {
                Text(
                    "Reconnecting…",
                    color = RC.colors.warning,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = RCSpace.sm),
                )
            } else if (ui.phase == CallPhase.ACTIVE && ui.poor) {
                Text(
                    "Poor connection",
                    color = RC.colors.warning,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = RCSpace.sm),
                )
            }
            Spacer(Modifier.height(RCSpace.lg))
            // Once compared, the label stays even after the call ends. Otherwise the button is
            // offered in every phase except ENDED.
            if (ui.safetyCompared) {
                Text(
                    "Safety number compared",
                    color = RC.colors.textSecondary,
                    fontSize = 13.sp,
                )
            } else if (ui.phase != CallPhase.ENDED) {
                TextButton(
                    onClick = onCompareSafety,
                    modifier = Modifier.testTag("call.compareSafety"),
                ) { Text("Compare safety number", color = RC.colors.textSecondary) }
            }
        }

        // Drawn after the identity column, so within the Box it is layered above that column.
        Notice(ui)

        // bottom controls
        if (ui.phase != CallPhase.ENDED) {
            // In ENDED no controls are shown, leaving only the identity, status and minimize
            // button.
            Row(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // video: turn the camera on
                if (ui.video.available != VideoAvailability.UNKNOWN) {
                    // The button always asks to turn the camera on and is drawn inactive. It is
                    // hidden only while availability is UNKNOWN.
                    RoundButton(
                        Icons.Filled.Videocam, "Camera",
                        false, "call.camera",
                    ) { onCamera(true) }
                }
                // mute
                RoundButton(
                    if (ui.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                    if (ui.muted) "Unmute" else "Mute", ui.muted, "call.mute",
                ) { onMute(!ui.muted) }
                // end
                RoundButton(
                    Icons.Filled.CallEnd, "End",
                    active = true, tag = "call.end", danger = true,
                ) { onEnd() }
                // route
                RouteControl(ui, onRoute)
            }
        }
    }
}

/**
 * An expression when over the enum must be exhaustive, so adding an AudioRoute value will not
 * compile until it is given an icon here.
 */
internal fun routeIcon(r: AudioRoute): ImageVector = when (r) {
    AudioRoute.EARPIECE -> Icons.Filled.PhoneInTalk
    AudioRoute.SPEAKER -> Icons.AutoMirrored.Filled.VolumeUp
    AudioRoute.BLUETOOTH -> Icons.Filled.Bluetooth
    AudioRoute.WIRED -> Icons.Filled.Headset
}

@Composable
fun RouteControl(ui: CallUi, onRoute: (AudioRoute) -> Unit) {
    // A menu only when a Bluetooth or wired route exists; otherwise a plain speaker toggle.
    val multi = ui.routes.any { it == AudioRoute.BLUETOOTH || it == AudioRoute.WIRED }
    // With only earpiece or speaker available, the toggle flips based on ui.speaker rather than
    // ui.route: speaker false sends SPEAKER, and speaker true sends EARPIECE.
    if (!multi) {
        RoundButton(
            Icons.AutoMirrored.Filled.VolumeUp, "Speaker", ui.speaker, "call.route",
        ) { onRoute(if (ui.speaker) AudioRoute.EARPIECE else AudioRoute.SPEAKER) }
        return
    }
    // Menu visibility stays local to this composable; it is opened by the button and closed on
    // dismiss or after a route is picked.
    val open = remember { mutableStateOf(false) }
    Box {
        // Highlighted for any route other than earpiece. It shares the "call.route" tag with the
        // toggle, so the same tag finds either form.
        RoundButton(
            routeIcon(ui.route), CallCopy.routeLabel(ui.route),
            ui.route != AudioRoute.EARPIECE, "call.route",
        ) { open.value = true }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            // One item per entry of ui.routes, in list order. Tags come from the lowercased enum
            // name, so BLUETOOTH becomes "call.route.bluetooth".
            ui.routes.forEach { r ->
                DropdownMenuItem(
                    text = { Text(CallCopy.routeLabel(r)) },
                    leadingIcon = { Icon(routeIcon(r), contentDescription = null) },
                    onClick = {
                        onRoute(r)
                        open.value = false
                    },
                    modifier = Modifier.testTag("call.route.${r.name.lowercase()}"),
                )
            }
        }
    }
}

@Composable
fun RoundButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    tag: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Danger wins over active: the end button passes both as true and still gets the danger
    // colour.
    val bg = when {
        danger -> RC.colors.danger
        active -> RC.colors.accent
        else -> RC.colors.surfaceSunken
    }
    // Both highlighted backgrounds use the on-accent foreground, and only the sunken default uses
    // the primary text colour.
    val fg = if (danger || active) RC.colors.textOnAccent else RC.colors.textPrimary
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
    ) {
        // Size is applied before the circular background, so the fill is a 64dp circle. The label
        // is set as the button's semantic description while the icon carries none.
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(64.dp)
                .background(bg, CircleShape)
                .testTag(tag)
                .semantics { contentDescription = label },
        ) { Icon(imageVector = icon, contentDescription = null, tint = fg) }
        // The same label is repeated as visible text under the circle.
        Text(label, color = RC.colors.textSecondary, fontSize = 12.sp)
    }
}
