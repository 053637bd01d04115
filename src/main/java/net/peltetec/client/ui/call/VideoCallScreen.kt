/*
 * Draws a video call in Compose from one CallUi snapshot and reports user actions through the
 * callback parameters. VideoCallScreen stacks the remote video, the draggable self tile, notices,
 * banners, the video prompt and the control row in one box. In picture-in-picture it composes only
 * the remote video. Each video view hands its Android Surface to a SurfaceSlot when the surface is
 * created and hands null when it is destroyed. On each recomposition that brings a new
 * RemoteFrame, remoteMatrix and remoteFit turn the frame's size and rotation into a transform that
 * crops the texture to fill the view.
 */
package net.peltetec.client.ui.call

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Card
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.Banner
import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi
import net.peltetec.client.model.VideoNotice
import net.peltetec.client.service.call.video.RemoteFrame
import net.peltetec.client.service.call.video.SurfaceSlot
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/** The full video screen: remote video, self tile, prompt, banners, controls. PiP mode shows only the remote
 * stream with no UI chrome. */
@Composable
fun VideoCallScreen(
    ui: CallUi,
    remote: SurfaceSlot,
    self: SurfaceSlot,
    frame: RemoteFrame?,
    nowMs: () -> Long,
    inPip: Boolean,
    onCamera: (Boolean) -> Unit,
    onSwitch: () -> Unit,
    onMute: (Boolean) -> Unit,
    onRoute: (AudioRoute) -> Unit,
    onEnd: () -> Unit,
    onAccept: () -> Unit,
    onNotNow: () -> Unit,
    onMinimize: () -> Unit,
) {
    // Ticks the elapsed clock once a second while the call is active, then takes a final reading.
    var now by remember { mutableLongStateOf(nowMs()) }
    // Keying on phase and connectedAtMs restarts the effect whenever either changes. Once the
    // phase is no longer ACTIVE the loop body is skipped, and the trailing reading still updates
    // now, so the value passed to callStatus reflects the moment the phase changed rather than the
    // last one-second tick.
    LaunchedEffect(ui.phase, ui.connectedAtMs) {
        while (ui.phase == CallPhase.ACTIVE) {
            now = nowMs()
            delay(1_000)
        }
        now = nowMs()
    }
    // Back minimises instead of ending the call, except in picture-in-picture.
    BackHandler(enabled = !inPip, onBack = onMinimize)
    // Children draw in source order, so each later element sits on top of the remote video
    // composed first.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding()
            .testTag("call.videoScreen"),
    ) {
        // The remote feed sits underneath everything else once the peer's video is shown.
        if (ui.video.peerShown) RemoteVideo(remote, frame)
        // In picture-in-picture every overlay below is skipped, which leaves only the remote
        // video, or plain black if the peer's video is not shown.
        if (!inPip) {
            // This depends only on ui.video.on, so the name and the "Camera off" text can appear
            // over a visible remote feed if the state allows both.
            if (!ui.video.on) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        ui.name,
                        color = Color.White,
                        fontSize = 28.sp,
                    )
                    Text(
                        "Camera off",
                        color = Color.White,
                        modifier = Modifier
                            .padding(top = RCSpace.sm)
                            .testTag("call.cameraOff"),
                    )
                }
            }
            // The paused label needs the remote feed on screen; it is centred, as the camera-off
            // column is.
            if (ui.video.pausedIn && ui.video.peerShown) {
                Text(
                    "Video paused",
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color(0x88000000))
                        .padding(RCSpace.md)
                        .testTag("call.videoPaused"),
                )
            }
            IconButton(
                onClick = onMinimize,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(RCSpace.sm)
                    .testTag("call.minimize"),
            ) { minimizeIcon() }
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(ui.name, color = Color.White, fontSize = 20.sp)
                Text(
                    text = callStatus(ui, now),
                    color = Color.White,
                    modifier = Modifier.testTag("call.status"),
                )
            }
            Notice(ui)
            // The frontCamera flag reaches SelfTile as mirrored, where it only decides whether the
            // extra call.selfTile.mirrored test tag is added.
            if (ui.video.camera) SelfTile(self, ui.video.frontCamera, Modifier.align(Alignment.TopEnd).padding(top = 88.dp, end = 16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Reconnection supersedes the quality banner.
                if (ui.reconnecting) {
                    Text(
                        "Reconnecting…",
                        color = RC.colors.warning,
                        modifier = Modifier.testTag("call.reconnecting"),
                    )
                } else if (ui.video.banner != Banner.NONE) {
                    // MINE shows the local wording; any other value that is not NONE shows the
                    // peer-named wording from CallCopy.
                    Text(
                        if (ui.video.banner == Banner.MINE) "Your connection is unstable" else CallCopy.unstableTheirs(ui.name),
                        color = RC.colors.warning,
                        modifier = Modifier.testTag("call.banner"),
                    )
                }
                // The prompt card stacks under the banner in the same bottom column, so it stays
                // above the control row.
                if (ui.video.request) {
                    Card(Modifier.padding(RCSpace.md).testTag("call.videoPrompt")) {
                        VideoPromptContent(ui, onAccept, onNotNow)
                    }
                }
                // The controls are hidden once the call has ended.
                if (ui.phase != CallPhase.ENDED) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = 24.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The callback receives the negated current state; the icon and the active
                        // flag change only after the caller feeds back an updated CallUi.
                        RoundButton(
                            icon = if (ui.video.camera) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                            label = "Camera",
                            active = ui.video.camera,
                            tag = "call.camera",
                            onClick = { onCamera(!ui.video.camera) },
                        )
                        // Switching cameras is offered only while the local camera is on, so the
                        // row loses one slot when the camera is off.
                        if (ui.video.camera) {
                            RoundButton(
                                icon = Icons.Filled.FlipCameraAndroid,
                                label = "Switch camera",
                                active = false,
                                tag = "call.switchCamera",
                                onClick = onSwitch,
                            )
                        }
                        // The label names the action that a tap performs, while the icon shows the
                        // current mute state.
                        RoundButton(
                            icon = if (ui.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            label = if (ui.muted) "Unmute" else "Mute",
                            active = ui.muted,
                            tag = "call.mute",
                            onClick = { onMute(!ui.muted) },
                        )
                        RouteControl(ui, onRoute)
                        RoundButton(
                            icon = Icons.Filled.CallEnd,
                            label = "End",
                            active = true,
                            danger = true,
                            tag = "call.end",
                            onClick = onEnd,
                        )
                    }
                }
            }
        }
    }
}

/** The remote feed as a texture surface; each fresh frame re-maps the transform so the video fills the whole
 * view while keeping its aspect. */
@Composable
private fun RemoteVideo(slot: SurfaceSlot, frame: RemoteFrame?) {
    // The factory runs once per TextureView. Update runs again when a recomposition brings a
    // changed frame, and it leaves the old transform in place if frame is null or the view has not
    // yet been laid out to a nonzero size. That size check also keeps remoteFit from dividing by
    // zero.
    AndroidView(
        factory = { ctx -> TextureView(ctx).apply { surfaceTextureListener = RemoteVideoListener(slot) } },
        update = { view ->
            if (frame != null && view.width > 0 && view.height > 0) view.setTransform(remoteMatrix(view, frame))
        },
        modifier = Modifier
            .fillMaxSize()
            .testTag("call.remoteVideo"),
    )
}

/** Per-axis scale that makes the frame cover the view; a quarter-turn swaps the frame axes. */
fun remoteFit(viewW: Int, viewH: Int, frameW: Int, frameH: Int, rotationDeg: Int): Pair<Float, Float> {
    // TextureView first stretches the buffer to the view, so the returned factors are relative to
    // the view size. With a quarter-turn the frame's height lies along the view's width. For
    // example, view 1080x1920, frame 640x480 at 90°: scale = max(1080/480, 1920/640) = 3, giving
    // (1920/1080, 1440/1920) ≈ (1.78, 0.75). After rotation that is a 1440x1920 picture covering
    // the view. Any rotation that is not a multiple of 180 takes the swapped branch.
    val scale = if (rotationDeg % 180 != 0) {
        maxOf(viewW.toFloat() / frameH, viewH.toFloat() / frameW)
    } else {
        maxOf(viewW.toFloat() / frameW, viewH.toFloat() / frameH)
    }
    return frameW * scale / viewW to frameH * scale / viewH
}

/** Composes the uniform fit with the remote frame rotation and centres it; a quarter-turn swaps the fit axes. */
private fun remoteMatrix(view: TextureView, frame: RemoteFrame): Matrix {
    // display.rotation is a quarter-turn count from 0 to 3, so multiplying it by 90 gives degrees.
    // The double modulo brings negative differences into 0..359. For example, frame 0° with
    // display rotation 3 gives -270, which becomes 90. A view with no display counts as unrotated.
    val turns = ((frame.rotationDeg - (view.display?.rotation ?: 0) * 90) % 360 + 360) % 360
    val (sx, sy) = remoteFit(view.width, view.height, frame.width, frame.height, turns)
    return Matrix().apply {
        // Scaling and rotating about the view centre keeps the video centred. postRotate applies
        // the rotation after the scale, so sx and sy act on the unrotated axes, which is why
        // remoteFit swaps axes for quarter-turns.
        setScale(sx, sy, view.width / 2f, view.height / 2f)
        postRotate(turns.toFloat(), view.width / 2f, view.height / 2f)
    }
}

/** Draggable self tile showing the local camera preview. */
@Composable
private fun SelfTile(slot: SurfaceSlot, mirrored: Boolean, modifier: Modifier) {
    // The drag offset lives only in this composition's memory, and no bounds are applied to it.
    // The lambda form of offset reads it during placement, so dragging moves the tile without
    // recomposing the box.
    var offset by remember { mutableStateOf(IntOffset.Zero) }
    Box(
        modifier
            .size(width = 112.dp, height = 200.dp)
            .offset { offset }
            .clip(RoundedCornerShape(12.dp))
            .testTag("call.selfTile")
            .pointerInput(Unit) {
                // Each delta is truncated to whole pixels, so fractional movement within a single
                // event is dropped.
                detectDragGestures { _, delta -> offset += IntOffset(delta.x.toInt(), delta.y.toInt()) }
            },
    ) {
        // The callback is attached once, when the SurfaceView is created, so the self slot follows
        // that view's surface lifecycle.
        AndroidView(
            factory = { ctx -> SurfaceView(ctx).apply { holder.addCallback(SelfTileSurfaceCallback(slot)) } },
            modifier = Modifier
                .fillMaxSize()
                .then(if (mirrored) Modifier.testTag("call.selfTile.mirrored") else Modifier),
        )
    }
}

/** Explains why video is unavailable or was declined; shows nothing without a notice. */
@Composable
fun BoxScope.Notice(ui: CallUi) {
    // As an expression, this when must cover every VideoNotice value, so a new value needs its own
    // branch here. A null notice returns before any Column is composed.
    val lines = when (ui.video.notice) {
        null -> return
        VideoNotice.UNAVAILABLE_PEER -> listOf("Video isn't available on this call", CallCopy.mayNeedUpdateName(ui.name))
        VideoNotice.RELAY -> listOf("Your relay needs an update for video")
        VideoNotice.STAYED_ON_VOICE -> listOf(CallCopy.stayedOnVoice(ui.name))
    }
    // The top padding comes before the background, so the dark panel starts 160dp below the centre
    // point rather than covering that gap.
    Column(
        Modifier
            .align(Alignment.Center)
            .padding(top = 160.dp)
            .background(Color(0xAA000000))
            .padding(RCSpace.md)
            .testTag("call.notice"),
    ) {
        // Each entry becomes its own Text; UNAVAILABLE_PEER is the only branch with two lines.
        for (line in lines) {
            Text(line, color = Color.White)
        }
    }
}

/** The minimize arrow, drawn light over the video. */
@Composable
private fun minimizeIcon() {
    // It is tinted white so it stays visible over the black backdrop or the video.
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = Color.White)
}

/** The peer's request to switch to video: what they want, then Not now and Accept. */
@Composable
private fun VideoPromptContent(ui: CallUi, onAccept: () -> Unit, onNotNow: () -> Unit) {
    Column(Modifier.padding(RCSpace.md)) {
        Text(CallCopy.wantsVideo(ui.name))
        // End arrangement pushes both buttons to the right, with Not now placed before Accept.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onNotNow, modifier = Modifier.testTag("call.videoPrompt.notNow")) {
                Text(CallCopy.videoNotNow)
            }
            TextButton(onClick = onAccept, modifier = Modifier.testTag("call.videoPrompt.accept")) {
                Text(CallCopy.accept)
            }
        }
    }
}

/** Hands the texture's surface to the remote slot while it exists, so the decoder draws into it. */
private class RemoteVideoListener(private val slot: SurfaceSlot) : TextureView.SurfaceTextureListener {
    /**
     * The listener keeps its own Surface wrapper so it can release it when the texture goes away.
     */
    private var surface: Surface? = null

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // A new Surface wraps each texture that becomes available and goes to the slot at once.
        surface = Surface(texture).also { slot.set(it) }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The slot lets go before the surface is released, so nothing draws into a dead one.
        slot.set(null)
        surface?.release()
        surface = null
        // Returning true lets the TextureView release the SurfaceTexture itself, so nothing here
        // releases the texture.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}

/** Hands the self tile's surface to the self slot while it exists, for the camera preview. */
private class SelfTileSurfaceCallback(private val slot: SurfaceSlot) : SurfaceHolder.Callback {
    /**
     * The surface belongs to the SurfaceView's holder, so only the slot reference is cleared on
     * destroy, and no release happens here.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = slot.set(holder.surface)

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) = slot.set(null)
}
