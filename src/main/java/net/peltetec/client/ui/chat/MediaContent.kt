/*
 * Draws the media part of a chat bubble, choosing a photo, voice or file renderer by message kind.
 * Each photo runs through a small state machine kept per message id. A cached bitmap is shown at
 * once; otherwise a LaunchedEffect loads it, and the ThumbLoad result either shows the bitmap,
 * asks for a tap before loading, or marks the photo failed. Voice notes combine the shared
 * player's flows with per-message state, so only the note now playing shows a playhead. Taps on
 * the button and drags on the waveform go through one seek lambda, which seeks in place or starts
 * playback first.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Image as ImageIcon
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.VoiceCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.media.ThumbLoad
import net.peltetec.client.service.media.Thumbnails
import net.peltetec.client.service.media.VoiceNote
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * Media-aware bubble content.
 *
 * This file owns the photo, voice, and file renderer paths.
 */

/** Max chat photo geometry. */
internal val PHOTO_MAX_W = 260.dp
/**
 * Also serves as the pending tile's fixed height and as photoHeight's fallback when the bitmap
 * reports a zero size.
 */
internal val PHOTO_MAX_H = 320.dp

/**
 * At full width this gives a 4:3 placeholder, since 260 × 0.75 = 195.
 */
private val PHOTO_LOADING_H = 195.dp

/** Renders only the media-specific area of a non-text bubble. */
@Composable
fun MediaContent(graph: AppGraph, m: ChatMessage) {
    // Text and any other kind render nothing here, so the caller draws them itself.
    when (m.kind) {
        MessageKind.PHOTO -> {
            // The preview setting is collected only for photos; VoiceContent collects the same
            // flow on its own.
            val autoPreviews by graph.settings.autoPreviewsFlow.collectAsState()
            PhotoContent(
                graph.thumbnails,
                m,
                auto = autoPreviews,
            )
        }
        // Voice needs the whole graph because it reads the player, the media memory and
        // voiceNotes.
        MessageKind.VOICE -> VoiceContent(graph, m)
        MessageKind.FILE -> FileContent(m)
        else -> Unit
    }
}

@Composable
internal fun PhotoContent(
    thumbnails: Thumbnails,
    m: ChatMessage,
    auto: Boolean = true,
) {
    // Each of these is keyed on m.id, so a recycled list slot showing another message starts from
    // fresh state rather than the previous photo's bitmap or failure.
    var bitmap by remember(m.id) { mutableStateOf(thumbnails.cached(m)) }
    var failed by remember(m.id) { mutableStateOf(false) }
    // True while the loader has answered Pending and the user must tap to load.
    var pendingManual by remember(m.id) { mutableStateOf(false) }
    // True while a tap-started load is running; it disables the tile so repeated taps launch
    // nothing more.
    var showing by remember(m.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Shared by the automatic and the tap-started load so both map a ThumbLoad onto the same
    // state; Shown and Failed both clear the pending flag.
    val applyLoad: (ThumbLoad) -> Unit = { result ->
        when (result) {
            is ThumbLoad.Shown -> { bitmap = result.bitmap; pendingManual = false }
            ThumbLoad.Pending -> pendingManual = true
            ThumbLoad.Failed -> { failed = true; pendingManual = false }
        }
    }

    // The effect restarts when the preview setting changes, so a photo left Pending can be tried
    // again once previews are switched on.
    LaunchedEffect(m.id, auto) {
        // This guard keeps an already shown or failed photo from loading again on each restart.
        if (bitmap == null && !failed) {
            applyLoad(thumbnails.load(m))
        }
    }

    // The image and the failed tile share this tag, so tests find either under the same
    // direction-specific name.
    val testTag = if (m.isFromMe) "message.out.image" else "message.in.image"
    // The state is copied to a local so the smart cast and the recycled check apply to one stable
    // value.
    val bmp = bitmap
    // Drawing a recycled Bitmap throws, so a recycled one falls through to the placeholder
    // branches.
    if (bmp != null && !bmp.isRecycled) {
        BoxWithConstraints(modifier = Modifier.widthIn(max = PHOTO_MAX_W)) {
            // maxWidth is the room the bubble leaves, so a narrow bubble shrinks the photo below
            // 260dp.
            val width = minOf(PHOTO_MAX_W, maxWidth)
            // For example, at 260dp a 1000×500 bitmap gets 260 × 500 / 1000 = 130dp, while a
            // 1000×2000 one would need 520dp and is capped at 320dp.
            val height = photoHeight(width, bmp.width, bmp.height)
            // Crop fills the box, so when the height is capped a tall image loses its top and
            // bottom.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "Photo",
                modifier = Modifier
                    .size(width, height)
                    .clip(RoundedCornerShape(RCRadius.card))
                    .testTag(testTag),
                contentScale = ContentScale.Crop,
            )
        }
    } else if (pendingManual) {
        // Because the lambda launches in the remembered scope, the load survives recomposition but
        // ends when this content leaves the composition.
        PendingPhotoTile(
            enabled = !showing,
            onShow = {
                showing = true
                scope.launch {
                    // The finally clears showing even when the load throws or the coroutine is
                    // cancelled, so the tile cannot stay disabled.
                    try { applyLoad(thumbnails.load(m, true)) }
                    finally { showing = false }
                }
            },
        )
    } else if (!failed) {
        // This placeholder shows while the first load is running and before it has answered.
        Box(
            modifier = Modifier
                .widthIn(max = PHOTO_MAX_W)
                .fillMaxWidth()
                .height(PHOTO_LOADING_H)
                .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.card))
                .testTag("message.photoLoading"),
        )
    } else {
        // The failed state ends here; nothing on this path retries, because the effect skips a
        // failed photo.
        GenericImageTile(Modifier.testTag(testTag))
    }
}

/** Height that keeps the bitmap's aspect ratio at [width], capped at [PHOTO_MAX_H]. */
internal fun photoHeight(width: Dp, bitmapW: Int, bitmapH: Int): Dp =
    if (bitmapW > 0 && bitmapH > 0) minOf(PHOTO_MAX_H, width * bitmapH / bitmapW) else PHOTO_MAX_H

@Composable
private fun PendingPhotoTile(enabled: Boolean, onShow: () -> Unit) {
    // The tile is as tall as the largest photo, so the bubble grows only a little once the photo
    // loads.
    Box(
        modifier = Modifier
            .widthIn(max = PHOTO_MAX_W)
            .fillMaxWidth()
            .height(PHOTO_MAX_H)
            .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.card))
            .clickable(
                enabled = enabled,
                onClickLabel = "Tap to show",
                role = Role.Button,
                onClick = onShow,
            )
            .testTag("message.in.photoPending"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon is decorative; the two Text lines carry the label.
            Icon(Icons.Outlined.ImageIcon, contentDescription = null, tint = RC.colors.textSecondary)
            Text("Photo", color = RC.colors.textPrimary, fontSize = 12.sp)
            Text("Tap to show", color = RC.colors.textSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GenericImageTile(modifier: Modifier = Modifier) {
    // Unlike the other tiles it has only a minimum height.
    Box(
        modifier = modifier
            .widthIn(max = PHOTO_MAX_W)
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.card)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(RCSpace.sm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Outlined.ImageIcon, contentDescription = null, tint = RC.colors.textSecondary)
            Text("Image", color = RC.colors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * A voice note: play or pause, the waveform (tap or drag to seek) and the length. The figures
 * come from the cache, or are read once the preview setting allows it; the sender's own take
 * shows the levels it was recorded with.
 */
@Composable
internal fun VoiceContent(graph: AppGraph, m: ChatMessage) {
    val player = graph.voicePlayer
    val playingId by player.playingId.collectAsState()
    val isPlaying by player.isPlaying.collectAsState()
    val progress by player.progress.collectAsState()
    val autoPreviews by graph.settings.autoPreviewsFlow.collectAsState()
    // These are plain MutableState holders, not delegates, because they are passed as objects to
    // playAndSeek.
    val info = remember(m.id) { mutableStateOf(graph.mediaMemory.voiceInfo[m.id]) }
    val unplayable = remember(m.id) { mutableStateOf(false) }
    val starting = remember(m.id) { mutableStateOf(false) }
    // This is read again on every recomposition rather than remembered, so recorded levels stored
    // later are picked up.
    val recorded = graph.mediaMemory.recordingLevels[m.id]
    val scope = rememberCoroutineScope()
    LaunchedEffect(m.id, autoPreviews) {
        // Whether a sender recording exists and the preview setting are passed on, so
        // infoIfAllowed decides whether reading is allowed. A cached entry skips the call.
        if (info.value == null) info.value = graph.voiceNotes.infoIfAllowed(m, recorded == null, autoPreviews)
    }
    // Only one note at a time matches the player's playingId.
    val current = playingId == m.id
    // Another note's playhead is never drawn here.
    val shown = if (current) progress else 0f
    // The note playing now seeks in place; any other starts, then seeks.
    val seekTo = rememberUpdatedState<(Float) -> Unit> { fraction ->
        if (current) {
            player.seekTo(fraction)
        } else if (!starting.value && !unplayable.value) {
            // Set before launching, so a second tap or drag arriving during start-up does not
            // launch a second playAndSeek.
            starting.value = true
            scope.launch { playAndSeek(graph.voiceNotes, m, recorded, player, fraction, unplayable, info, starting) }
        }
    }
    val tint = if (m.isFromMe) RC.colors.accentOnMuted else RC.colors.textPrimary
    val muted = if (m.isFromMe) RC.colors.accentOnMutedSecondary else RC.colors.textTertiary
    Row(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .background(
                if (m.isFromMe) RC.colors.accentMuted else RC.colors.surfaceRaised,
                RoundedCornerShape(RCRadius.bubble),
            )
            .padding(horizontal = RCSpace.xs, vertical = RCSpace.xs)
            .testTag(if (m.isFromMe) "message.out.voice" else "message.in.voice"),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = {
                when {
                    // The play button pauses the playing note, resumes it when it is paused, and
                    // otherwise starts from 0 through the same start path as a seek.
                    current && isPlaying -> player.pause()
                    current -> player.resume()
                    else -> seekTo.value(0f)
                }
            },
            enabled = !unplayable.value,
        ) {
            Icon(
                if (current && isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (current && isPlaying) VoiceCopy.pause else VoiceCopy.play,
                tint = tint,
            )
        }
        // The sender's recorded levels win over the note info; with neither, the list is empty.
        val bars = recorded ?: info.value?.bars.orEmpty()
        Canvas(
            Modifier
                .size(width = 150.dp, height = 28.dp)
                .semantics { contentDescription = VoiceCopy.position }
                .pointerInput(m.id) { awaitPointerEventScope { while (true) waveformSeekGesture(seekTo) } },
        ) {
            // The canvas works in pixels, so the width is turned into dp to choose the bar count
            // and the played split. Positions are multiplied back by density.
            val widthDp = size.width / density
            val levels = WaveformBars.stretch(WaveformBars.resample(bars, WaveformBars.count(widthDp)))
            levels.forEachIndexed { i, level ->
                val h = WaveformBars.height(level, size.height / density) * density
                // Each bar sits at i × (BAR + GAP) dp and is centred vertically. Its corner radius
                // is half the bar width, which rounds the ends fully.
                drawRoundRect(
                    color = if (WaveformBars.played(i, shown, widthDp)) tint else muted,
                    topLeft = Offset(i * (WaveformBars.BAR + WaveformBars.GAP) * density, (size.height - h) / 2f),
                    size = Size(WaveformBars.BAR * density, h),
                    cornerRadius = CornerRadius(WaveformBars.BAR * density / 2f),
                )
            }
        }
        // Before the info is known, the length shows as the formatted value for 0 ms.
        Text(
            VoiceNote.duration(info.value?.durationMs ?: 0L),
            color = muted,
            fontSize = 11.sp,
            modifier = Modifier.padding(end = RCSpace.sm),
        )
    }
}
