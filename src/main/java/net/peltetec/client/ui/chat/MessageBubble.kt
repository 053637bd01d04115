/*
 * Renders one chat message row: system lines hand off to SystemLine, media kinds draw through a
 * caller-supplied slot with a long-press menu, blocked files go to BlockedFileContent, and
 * everything else is a text bubble showing the time and delivery status. statusGlyph turns a
 * MessageStatus into an icon, a tint and a spoken label, and MessageStatusIndicator draws that at
 * 14dp. Pointer gestures and accessibility actions call the same rememberUpdatedState lambdas, so
 * touch and screen-reader users reach the same reply, retry and share behaviour. A send counts as
 * retryable when it is an own message that failed, is unconfirmed or has expired. That one
 * decision drives the tap handler, the accessibility click and the hint text under the bubble.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageExpiry
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.RecoveryCopy
import net.peltetec.client.model.SaveCopy
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.service.SaveAction
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * Delivery state rendered as a Material icon + label (never color alone).
 * Sending shows a clock, not a single tick.
 */
@Composable
fun statusGlyph(s: MessageStatus, onAccentMuted: Boolean = true): Triple<ImageVector, Color, String> {
    // Both tints switch to the on-accent secondary colour when the glyph sits on the accentMuted
    // own-message background. Off that background, sent glyphs use textSecondary and pending
    // glyphs use the fainter textTertiary.
    val sentTint = if (onAccentMuted) RC.colors.accentOnMutedSecondary else RC.colors.textSecondary
    val pendingTint = if (onAccentMuted) RC.colors.accentOnMutedSecondary else RC.colors.textTertiary
    // The when has no else branch, so it must cover every MessageStatus value. A new status will
    // not compile until it gets a glyph here.
    return when (s) {
        // SENDING and UNCONFIRMED share the clock icon and tint, and only the spoken label tells
        // them apart.
        MessageStatus.SENDING -> Triple(Icons.Filled.Schedule, pendingTint, "Sending")
        MessageStatus.UNCONFIRMED -> Triple(Icons.Filled.Schedule, pendingTint, "Not confirmed")
        MessageStatus.SENT -> Triple(Icons.Filled.Check, sentTint, "Sent")
        MessageStatus.DELIVERED -> Triple(Icons.Outlined.CheckCircle, sentTint, "Delivered")
        // READ is the only status tinted with the accent. It also differs from DELIVERED by a
        // filled rather than an outlined circle, so the two are not told apart by colour alone.
        MessageStatus.READ -> Triple(Icons.Filled.CheckCircle, RC.colors.accent, "Read")
        // FAILED and NOT_DELIVERED draw the same error icon in the danger colour and differ only
        // in their labels.
        MessageStatus.FAILED -> Triple(Icons.Filled.ErrorOutline, RC.colors.danger, "Failed to send")
        MessageStatus.NOT_DELIVERED -> Triple(Icons.Filled.ErrorOutline, RC.colors.danger, "Not delivered")
    }
}

/**
 * Defaults onAccentMuted to false, the opposite of statusGlyph's default, so callers drawing on
 * the bubble must pass true. A non-null label replaces only the spoken description, not the icon.
 */
@Composable
fun MessageStatusIndicator(
    s: MessageStatus,
    onAccentMuted: Boolean = false,
    label: String? = null,
) {
    val (icon, tint, desc) = statusGlyph(s, onAccentMuted)
    Icon(
        icon,
        contentDescription = label ?: desc,
        modifier = Modifier.size(14.dp),
        tint = tint,
    )
}

/**
 * Formats as a 24-hour clock in the device's default time zone, with a fresh SimpleDateFormat on
 * each call. A message sent at quarter past two in the afternoon shows "14:15".
 */
fun bubbleTime(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.US).format(Date(ms))

/**
 * One message bubble.
 */
@Composable
fun MessageBubble(
    m: ChatMessage,
    contactName: String,
    position: GroupPosition,
    onReply: (ChatMessage) -> Unit,
    onRetry: (ChatMessage) -> Unit,
    /** Inline body for media kinds. */
    mediaContent: (@Composable (ChatMessage) -> Unit)? = null,
    /**
     * Save/share action for media bubbles, offered from the long-press menu.
     * `null` = no save action offered.
     */
    onSave: ((ChatMessage, net.peltetec.client.service.SaveAction) -> Unit)? = null,
) {
    // System lines return before any remembered state is created, so none of the gesture or menu
    // logic below applies to them.
    if (m.kind.isSystemLine) {
        SystemLine(text = m.text)
        return
    }
    // Reads the wall clock during composition. Nothing here schedules a recomposition as time
    // passes, so a bubble only switches to the expired state the next time it recomposes.
    val expiredFromMe =
        m.isFromMe &&
            MessageExpiry.isExpired(m.status, m.timestampMs, System.currentTimeMillis())
    // Only own messages can be retried, and only when failed, unconfirmed or expired. A SENDING,
    // SENT or READ message is never tappable here.
    val tappable =
        m.isFromMe &&
            (
                m.status == MessageStatus.FAILED ||
                    m.status == MessageStatus.UNCONFIRMED ||
                    expiredFromMe
            )
    // Expiry is checked before UNCONFIRMED, so an unconfirmed message that has also expired shows
    // the resend-after-expiry text. The else branch can only be FAILED, because tappable has
    // already narrowed the cases.
    val retryLabel = when {
        !tappable -> null
        expiredFromMe -> "Not confirmed delivered. If they were offline for 3 days or more, it expired on the server. Tap to resend."
        m.status == MessageStatus.UNCONFIRMED -> "Not confirmed. Tap to send again."
        else -> "Not sent. Tap to retry."
    }
    // The spoken variant follows the same branch order as retryLabel but says "Double-tap", and
    // for UNCONFIRMED it warns that resending may deliver the message twice.
    val retryAccessibility =
        when {
            !tappable -> null
            expiredFromMe ->
                "Not confirmed delivered. If they were offline for 3 days or more, it expired on the server. " +
                    "Double-tap to resend."
            m.status == MessageStatus.UNCONFIRMED ->
                "Not confirmed by the server. Double-tap to send again; it may arrive twice."
            else -> "Not sent. Double-tap to retry."
        }
    // Caps the bubble at 72% of the screen width; on a 400dp-wide screen that is 288dp.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.72f).dp
    val haptic = LocalHapticFeedback.current

    // Long-press replies on text bubbles and opens the reply + save menu on media bubbles.
    val isMedia = m.kind.isMedia && mediaContent != null
    // Keyed on the message id, so a reused slot showing a different message starts with its menu
    // closed.
    var menuOpen by remember(m.id) { mutableStateOf(false) }
    // Held in updated state because the pointerInput block below restarts only when tappable
    // changes. Without it, a long-press would keep calling the isMedia and onReply values captured
    // at first composition.
    val onReplyState = rememberUpdatedState<() -> Unit> {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        if (isMedia) menuOpen = true else onReply(m)
    }
    // Remembered per onRetry and message so the lambda identity is stable between recompositions.
    // The updated-state wrapper lets gesture and semantics blocks read the latest one.
    val onRetryState = rememberUpdatedState(remember(onRetry, m) { { onRetry(m) } })
    // Only file bubbles share on tap.
    val shareFile = if (isMedia && m.kind == MessageKind.FILE && onSave != null) onSave else null
    val onSaveTapState = rememberUpdatedState(
        remember(shareFile, m) { { shareFile?.invoke(m, net.peltetec.client.service.SaveAction.SHARE) } },
    )
    // Vertical spacing depends on the bubble's place in a run of grouped messages.
    val (topPad, bottomPad) = bubblePadding(position)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = RCSpace.md)
            .padding(top = topPad.dp, bottom = bottomPad.dp),
        horizontalArrangement = if (m.isFromMe) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = maxWidth)
                // One gesture handler for reply + failed-send retry: long-press
                // replies (or opens the media menu); a quick tap on a
                // failed/unconfirmed bubble retries.
                .pointerInput(tappable) {
                    // Keyed on tappable, so the detector restarts when a message becomes retryable
                    // and starts passing onTap.
                    detectTapGestures(
                        onLongPress = { onReplyState.value() },
                        onTap = if (tappable) ({ onRetryState.value() }) else null,
                    )
                }
                // Accessibility alternatives to the bubble's gestures; the
                // bubble is one merged node.
                .semantics(mergeDescendants = true) {
                    // For file bubbles the accessibility click means share, and retry moves to a
                    // custom action. For other bubbles a retryable message uses the click itself
                    // for retry.
                    if (shareFile != null) {
                        onClick(label = "share or save a copy") {
                            onSaveTapState.value()
                            true
                        }
                        if (tappable && retryAccessibility != null) {
                            customActions = listOf(
                                CustomAccessibilityAction("Retry") { onRetryState.value(); true },
                            )
                            stateDescription = retryAccessibility
                        }
                    } else if (tappable && retryAccessibility != null) {
                        onClick(label = "Retry") {
                            onRetryState.value()
                            true
                        }
                        stateDescription = retryAccessibility
                    }
                    // Reply is offered as the long-click action on every bubble, matching the
                    // long-press gesture.
                    onLongClick(label = "Reply") {
                        onReplyState.value()
                        true
                    }
                },
            horizontalAlignment = if (m.isFromMe) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (m.replyToMessageId != null) {
                ReplyQuote(contactName = contactName)
            }
            // Media kinds render through mediaContent instead of text;
            // long-press opens the save/reply menu.
            if (isMedia && mediaContent != null) {
                // The overflow menu anchors to a Box hosting media + menu.
                Box(
                    modifier = if (shareFile != null) {
                        // For file bubbles the media area handles its own taps: a tap shares and a
                        // long-press goes through the same reply-or-menu lambda as the outer
                        // column.
                        Modifier.pointerInput(m.id) {
                            detectTapGestures(
                                onLongPress = { onReplyState.value() },
                                onTap = { onSaveTapState.value() },
                            )
                        }
                    } else {
                        Modifier
                    },
                ) {
                    mediaContent(m)
                    // Anchored to this Box so the menu opens over the media. Every item closes the
                    // menu before calling back.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Save and share items appear only when a save callback exists, but the
                        // Reply item below is always added.
                        if (onSave != null) {
                            // Photos get Share and Save to Photos. Media kinds other than PHOTO,
                            // VOICE and FILE get no save items.
                            when (m.kind) {
                                // Photos offer Share and Save to Photos.
                                MessageKind.PHOTO -> {
                                    DropdownMenuItem(
                                        text = { Text("Share") },
                                        onClick = {
                                            menuOpen = false
                                            onSave(m, net.peltetec.client.service.SaveAction.SHARE)
                                        },
                                        leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
                                    )
                                    DropdownMenuItem(
                                        text = { Text(SaveCopy.saveToPhotos) },
                                        onClick = {
                                            menuOpen = false
                                            onSave(m, net.peltetec.client.service.SaveAction.PHOTOS)
                                        },
                                        leadingIcon = { Icon(Icons.Outlined.Image, contentDescription = null) },
                                    )
                                }
                                // Voice notes and files offer Share and Save to Files instead of a
                                // photo-library save.
                                MessageKind.VOICE, MessageKind.FILE -> {
                                    DropdownMenuItem(
                                        text = { Text("Share") },
                                        onClick = {
                                            menuOpen = false
                                            onSave(m, net.peltetec.client.service.SaveAction.SHARE)
                                        },
                                        leadingIcon = { Icon(Icons.Outlined.Share, contentDescription = null) },
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Save to Files") },
                                        onClick = {
                                            menuOpen = false
                                            onSave(m, net.peltetec.client.service.SaveAction.FILES)
                                        },
                                        leadingIcon = { Icon(Icons.Outlined.FileDownload, contentDescription = null) },
                                    )
                                }
                                else -> Unit
                            }
                        }
                        // Reply is the last item for every media kind, including kinds with no
                        // save items.
                        DropdownMenuItem(
                            text = { Text("Reply") },
                            onClick = {
                                menuOpen = false
                                onReply(m)
                            },
                            leadingIcon = { Icon(Icons.AutoMirrored.Outlined.Reply, contentDescription = null) },
                        )
                    }
                }
            } else if (m.kind == MessageKind.BLOCKED_FILE) {
                // Blocked files get their own renderer and no time or status row here.
                BlockedFileContent(m)
            } else {
            // Own messages sit on accentMuted, which is why the status glyph below asks for the
            // on-accent tint.
            val bg = if (m.isFromMe) RC.colors.accentMuted else RC.colors.surfaceRaised
            Box(
                modifier = Modifier
                    .background(bg, RoundedCornerShape(RCRadius.bubble))
                    .padding(horizontal = RCSpace.md, vertical = RCSpace.sm),
            ) {
                // Time and delivery status sit beside the message text.
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(RCSpace.xs)) {
                    // Weight with fill = false lets long text shrink to the space left over, so
                    // the time and status stay visible beside it.
                    Text(
                        text = UntrustedText.messageBody(m.text),
                        color = if (m.isFromMe) RC.colors.accentOnMuted else RC.colors.textPrimary,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = bubbleTime(m.timestampMs),
                            color = if (m.isFromMe) RC.colors.accentOnMutedSecondary else RC.colors.textSecondary,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                        if (m.isFromMe) {
                            // An expired own message shows the NOT_DELIVERED glyph whatever its
                            // stored status. It uses the resend hint as its spoken label.
                            MessageStatusIndicator(
                                s = if (expiredFromMe) MessageStatus.NOT_DELIVERED else m.status,
                                onAccentMuted = true,
                                label = if (expiredFromMe) retryLabel else null,
                            )
                        }
                    }
                }
            }
            }
            // Shown only on an own message that was resent; screen readers get
            // the RecoveryCopy.resentAccessibility text.
            if (m.isFromMe && m.resent) {
                // The visible word stays short, while the semantics override gives screen readers
                // a sentence that names the contact.
                Text(
                    text = "Resent",
                    color = RC.colors.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.semantics {
                        contentDescription = RecoveryCopy.resentAccessibility(contactName)
                    },
                )
            }
            // The hint under the bubble is red for expired or failed sends and secondary grey for
            // an unconfirmed one.
            if (retryLabel != null) {
                Text(text = retryLabel, color = if (expiredFromMe || m.status == MessageStatus.FAILED) RC.colors.danger else RC.colors.textSecondary, fontSize = 12.sp)
            }
        }
    }
}
