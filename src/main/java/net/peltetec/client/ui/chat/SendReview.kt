/*
 * Takes a picked or captured photo or file from selection to a send-or-cancel decision in chat.
 * describePicked turns a picked Uri into a Described result wrapping a Pending variant, and
 * replacePending makes sure a superseded capture is wiped unless it is the very instance kept.
 * ModalOverlayHost stacks a full-screen ModalOverlay above the chat, muting the chat's semantics
 * and focus while it shows. PhotoReviewOverlay hosts PhotoReview, which loads a preview in the
 * background and enables Send once a painter arrives. Files are confirmed in a bottom sheet whose
 * text and buttons follow the verdict from SendReviewDecision.
 */
package net.peltetec.client.ui.chat

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.model.FileKind
import net.peltetec.client.model.FileLimits
import net.peltetec.client.model.FileMime
import net.peltetec.client.service.media.PickedUri
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/** Title of the photo review overlay. */
const val REVIEW_TITLE: String = "Photo to send"

/** Wipe [p] if it's a capture; any other kind is left alone. */
fun wipeIfCaptured(p: Pending?) {
    (p as? Pending.Captured)?.wipe()
}

/**
 * Return [next], wiping [current] first when it's a different instance.
 *
 * The identity check matters: wiping the same instance would destroy the photo that's still meant to be sent.
 */
fun replacePending(current: Pending?, next: Pending?): Pending? {
    // Example: replacing a capture with null wipes it, replacing it with another Pending wipes it,
    // and passing the same instance as both arguments returns it untouched.
    if (current !== next) wipeIfCaptured(current)
    return next
}

/**
 * Read [uri] and decide what it is: ready to review, or a problem to report.
 *
 * [asPhoto] picks the naming rule and whether the size limit is checked up front. Both paths first ask
 * [isBlockedName] about the resolved name.
 */
fun describePicked(
    context: Context,
    uri: Uri,
    sanitise: (String) -> String,
    asPhoto: Boolean,
    isBlockedName: (String) -> Boolean,
): Described {
    // The app's own package name and the PackageManager feed PickedUri.accepted, which gets a
    // lambda mapping a provider authority to that provider's package name, or null when no
    // provider resolves.
    val pm = context.packageManager
    val own = context.packageName

    if (!PickedUri.accepted(uri, own) { pm.resolveContentProvider(it, 0)?.packageName }) {
        // A rejected Uri is the one case returned as Problem; every later outcome, refusals
        // included, comes back as Ready so the caller can show it.
        return Described.Problem("Couldn't read this file")
    }

    // asPhoto chooses the naming function, photoFileName or documentName, passed by reference to
    // pickedName along with sanitise.
    val name = pickedName(context, uri, sanitise, if (asPhoto) ::photoFileName else ::documentName)

    // The name check runs before any size lookup, so a blocked name yields Pending.Blocked
    // whatever the file's size.
    if (isBlockedName(name)) return Described.Ready(Pending.Blocked(name))

    // -1 when the provider doesn't report a size.
    val size = PickedUri.knownSize(context.contentResolver, uri) ?: -1L

    // Photos are size-checked here only when the size is known; with size -1 the condition size >=
    // 0 fails and the photo passes as Original without a limit check.
    return if (asPhoto) {
        if (size >= 0 && !FileLimits.fits(size, name, FileMime.forName(name))) {
            Described.Ready(Pending.Refused(name))
        } else {
            Described.Ready(Pending.Original(uri))
        }
    } else {
        // Documents skip the limit check here and carry the size, possibly -1, into Pending.File;
        // FileConfirmContent later shows no size for a negative value.
        Described.Ready(Pending.File(uri, name, size, FileKind.label(name)))
    }
}

/**
 * Render [content] with [overlay], when present, drawn above it in the same tree.
 *
 * While the overlay is shown, the content underneath is hidden from accessibility and can't take focus.
 */
@Composable
fun ModalOverlayHost(
    overlay: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    // The outer Box stacks its children, so the overlay invoked after the content is drawn above
    // it.
    Box(Modifier.fillMaxSize()) {
        // With an overlay present, clearAndSetSemantics with an empty block drops every semantics
        // node of the content and canFocus = false stops it taking focus; with no overlay the
        // content keeps a plain Modifier.
        Box(
            Modifier.fillMaxSize()
                .then(
                    if (overlay != null) Modifier
                        .clearAndSetSemantics { }
                        .focusProperties { canFocus = false }
                    else Modifier,
                ),
        ) { content() }
        overlay?.invoke()
    }
}

/**
 * A full-screen prompt: back closes it, pointer input doesn't reach what's behind it, and focus is kept
 * inside it.
 */
@Composable
fun ModalOverlay(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // System back calls onDismiss, which callers may handle apart from the prompt's own cancel
    // action.
    BackHandler(onBack = onDismiss)

    // Lower the keyboard and move focus into the prompt.
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val reclaim = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the prompt enters composition, not again on recomposition
    // or when title changes.
    LaunchedEffect(Unit) {
        // force = true clears focus even from a field that would keep it, such as the chat's text
        // input, before the keyboard is hidden.
        focus.clearFocus(force = true)
        keyboard?.hide()
        // runCatching: requestFocus throws when the requester isn't attached.
        runCatching { reclaim.requestFocus() }
    }

    // Remembered per title so the semantics block keeps the same identity across recompositions
    // and changes only with the title.
    val paneSemantics = remember<SemanticsPropertyReceiver.() -> Unit>(title) { { paneTitle = title } }

    Box(
        Modifier
            .fillMaxSize()
            // paneTitle gives accessibility services a title to announce for the prompt.
            .semantics(properties = paneSemantics)
            // Swallow every pointer event so nothing behind the prompt receives touches.
            .pointerInput(Unit) {
                // The loop never ends by itself; it stops when the pointerInput coroutine is
                // cancelled as the prompt leaves composition.
                awaitPointerEventScope {
                    while (true) {
                        // Consuming on the Final pass lets the prompt's own children handle each
                        // event in the Main pass first, so its buttons still work.
                        awaitPointerEvent(PointerEventPass.Final).changes.forEach { it.consume() }
                    }
                }
            }
            // Keep focus traversal inside this subtree.
            .focusRequester(reclaim)
            .focusGroup(),
    ) { content() }
}

/**
 * Shows PhotoReview inside ModalOverlay titled REVIEW_TITLE; back goes to onDismiss while the
 * on-screen cancel button goes to onCancel.
 */
@Composable
fun PhotoReviewOverlay(
    pending: Pending,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    cancelLabel: String = "Cancel",
    loadPreview: suspend (Pending) -> Painter? = rememberPreviewLoader(),
) {
    ModalOverlay(REVIEW_TITLE, onDismiss) {
        PhotoReview(pending, onSend, onCancel, cancelLabel, loadPreview)
    }
}

/**
 * Full-screen black review of one Pending photo: preview on top, optional detail line, then cancel
 * and Send buttons.
 */
@Composable
fun PhotoReview(
    pending: Pending,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    cancelLabel: String = "Cancel",
    loadPreview: suspend (Pending) -> Painter? = rememberPreviewLoader(),
) {
    // Both states are keyed on pending, so switching to another Pending resets preview to null and
    // failed to false until the new load finishes.
    var preview by remember(pending) { mutableStateOf<Painter?>(null) }
    var failed by remember(pending) { mutableStateOf(false) }
    // Restarts for each new pending and cancels a load still running for the previous one; failed
    // becomes true exactly when the loader returns null.
    LaunchedEffect(pending) {
        val painter = loadPreview(pending)
        preview = painter
        failed = painter == null
    }
    // detailLine may return null, in which case no detail Text is shown.
    val line = SendReviewDecision.detailLine(pending)

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .systemBarsPadding(),
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(RCSpace.md),
        ) {
            // weight(1f) gives the preview area all height left over by the detail line and button
            // row.
            Box(
                Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                val shown = preview
                // Three states: painter shown, failure message, or an empty box while loading.
                if (shown != null) {
                    Image(
                        shown,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .semantics { role = Role.Image }
                            .testTag("review.preview"),
                        contentScale = ContentScale.Fit,
                    )
                } else if (failed) {
                    Text(
                        "Couldn't prepare this photo",
                        Modifier.testTag("review.failed"),
                        color = Color.White,
                    )
                }
            }
            if (line != null) {
                Text(
                    line,
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .testTag("review.line"),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TextButton(onClick = onCancel, modifier = Modifier.testTag("review.cancel")) {
                    Text(cancelLabel, color = Color.White)
                }
                // Send stays disabled while loading and after a failed load, since preview is
                // still null then; the label alpha of 1 or 0.4 mirrors that.
                TextButton(
                    onClick = onSend,
                    modifier = Modifier.testTag("review.send"),
                    enabled = preview != null,
                ) {
                    Text(
                        "Send",
                        color = Color.White.copy(alpha = if (preview != null) 1f else 0.4f),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/** Loads previews on the IO dispatcher, keyed on the application context. */
@Composable
private fun rememberPreviewLoader(): suspend (Pending) -> Painter? {
    // The application context keys the remembered lambda, so the loader keeps the same identity
    // across recompositions.
    val context = LocalContext.current.applicationContext
    // Each call runs ReviewPreview.of on Dispatchers.IO, off the main thread, and suspends the
    // caller until it returns.
    return remember<suspend (Pending) -> Painter?>(context) {
        { pending -> withContext(Dispatchers.IO) { ReviewPreview.of(context, pending) } }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileConfirmSheet(
    pending: Pending,
    onSend: () -> Unit,
    onCancel: () -> Unit,
) {
    // Dismissing the sheet by swipe or outside tap goes to onCancel, the same as the Cancel
    // button.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        containerColor = RC.colors.surface,
    ) {
        FileConfirmContent(pending, onSend, onCancel)
    }
}

@Composable
fun FileConfirmContent(
    pending: Pending,
    onSend: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // The verdict alone picks which branch below is rendered.
    val verdict = SendReviewDecision.forPending(pending)
    // Only Pending.File has a size, formatted when sizeBytes >= 0; e.g. sizeBytes -1 gives null
    // and the summary gets no size. Refused and Blocked derive kind from the name, and other
    // variants get empty name and kind.
    val (name, size, kind) = when (pending) {
        is Pending.File -> Triple(
            pending.name,
            pending.sizeBytes.takeIf { it >= 0 }?.let { Formatter.formatShortFileSize(context, it) },
            pending.kind,
        )
        is Pending.Refused -> Triple(pending.name, null, FileKind.label(pending.name))
        is Pending.Blocked -> Triple(pending.name, null, FileKind.label(pending.name))
        else -> Triple("", null, "")
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Outlined.Description,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = RC.colors.accent,
        )
        // Verdicts other than the three listed render just the icon, with no buttons.
        when (verdict) {
            FileVerdict.SEND -> {
                Text(
                    SendReviewDecision.fileSummary(name, size, kind),
                    Modifier.testTag("review.summary"),
                    color = RC.colors.textPrimary,
                    textAlign = TextAlign.Center,
                )
                // Shown beneath the summary only when detailLine returns text for this pending.
                SendReviewDecision.detailLine(pending)?.let {
                    Text(
                        it,
                        Modifier.testTag("review.line"),
                        color = RC.colors.textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    TextButton(onClick = onCancel, modifier = Modifier.testTag("review.cancel")) {
                        Text("Cancel")
                    }
                    TextButton(onClick = onSend, modifier = Modifier.testTag("review.send")) {
                        Text("Send")
                    }
                }
            }
            // A blocked file offers no Send; its OK button only calls onCancel.
            FileVerdict.BLOCKED -> {
                Text(
                    "pelteTec doesn't send this kind of file",
                    Modifier.testTag("review.blocked"),
                    color = RC.colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Apps, installers, scripts, web pages and documents with macros can harm the other phone.",
                    color = RC.colors.textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onCancel, modifier = Modifier.testTag("review.ok")) {
                    Text("OK")
                }
            }
            // A too-large file likewise ends with OK calling onCancel and no way to send.
            FileVerdict.TOO_LARGE -> {
                Text(
                    "This file is too large to send. Files can be up to about 4 MB.",
                    Modifier.testTag("review.tooLarge"),
                    color = RC.colors.textPrimary,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onCancel, modifier = Modifier.testTag("review.ok")) {
                    Text("OK")
                }
            }
            else -> {}
        }
    }
}
