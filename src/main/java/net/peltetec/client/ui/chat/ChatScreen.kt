/*
 * Shows one conversation with a contact. It observes the contact and its messages from the store,
 * polls the composer state once a second while the screen is started, and drives sending, retries,
 * attachments, the camera, save-as and calls. Screen state lives in remembered MutableState
 * holders that are handed to helper builders, such as the send button, the overlays and the
 * refusal collector, which write them. The screen then picks at most one overlay or sheet from
 * that state. Lifecycle effects tie the voice recorder, the camera, conversation visibility and
 * the poll to pause, stop, window focus and contact switches. The pure helpers watchStep and
 * blockedByCore hold decision logic that can be tested outside Compose.
 */
package net.peltetec.client.ui.chat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.demo.DemoMode
import net.peltetec.client.model.ChatCopy
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ComposerState
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.SaveAction
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.call.rememberCallGate
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.model.MessageExpiry
import net.peltetec.client.model.db.ContactEntity

/**
 * Checks fail closed. A check that throws must block the action,
 * never allow it: a broken lock cannot become a bypass.
 */
internal fun blockedByCore(check: () -> Int): Boolean =
    try {
        // Only a result of exactly zero lets the action through. A check returning 1 or -1 gives
        // true, which means blocked.
        check() != 0
    } catch (error: Throwable) {
        // Throwable is caught, not just Exception, so an Error thrown by the check also yields
        // true and blocks the action.
        true
    }

/** Size cap for a photo picked from the gallery. */
internal const val PHOTO_PICK_LIMIT = 64 * 1024 * 1024

/** Cadence of the composer state poll. */
private const val COMPOSER_POLL_MS = 1_000L

/** Age after which a running watch timer is treated as elapsed and restarted. */
const val RETRY_TIMER_MS = 10_000L

/**
 * One step of the composer watcher. A fresh transition to Secure starts the
 * timer; a timer older than [RETRY_TIMER_MS] is restarted. Pure, so it can be
 * tested without Compose or a clock.
 */
internal fun watchStep(
    previous: ComposerState?,
    next: ComposerState,
    timerMs: Long?,
    nowMs: Long,
): WatchStep {
    // A null previous counts as not Secure, so the first poll that sees Secure also takes this
    // branch. For example, previous Waiting and next Secure at nowMs 5000 gives a step whose timer
    // starts at 5000.
    if (next == ComposerState.Secure && previous != ComposerState.Secure) {
        return WatchStep(false, true, nowMs)
    }
    // A null timer is never stuck. This function never turns a set timer back to null, so once a
    // timer exists it keeps firing every RETRY_TIMER_MS. Example: timer 5000, now 14999 gives
    // 9999, not stuck; now 15000 gives 10000, stuck.
    val stuck = timerMs != null && (nowMs - timerMs) >= RETRY_TIMER_MS
    return if (stuck) {
        // A stuck step always sets its first flag and restarts the timer at nowMs. The second flag
        // is set only when the new state is Secure.
        WatchStep(true, next == ComposerState.Secure, nowMs)
    } else {
        // Not stuck: both flags stay off and the existing timer, or null, is carried forward
        // unchanged.
        WatchStep(false, false, timerMs)
    }
}

@Composable
fun ChatScreen(
    graph: AppGraph,
    contactId: String,
    onBack: () -> Unit,
) {
    // Keyed on graph and contactId, so each conversation gets its own flow. The messages flow on
    // the next line is built the same way.
    val contactFlow = remember(graph, contactId) { storeFlow { graph.contacts.observe(contactId) } }
    val messagesFlow = remember(graph, contactId) { storeFlow { graph.messages.observe(contactId) } }
    // Null until the first emission. Until then the header shows an empty name and the call
    // buttons stay disabled.
    val contact by contactFlow.collectAsState(initial = null)
    val messagesState = messagesFlow.collectAsState(initial = emptyList())
    val messages by messagesState

    // Not keyed on contactId, so the last state carries across a conversation switch until the
    // first poll replaces it.
    // The holders are handed to the composer, send and retry parts, which write them.
    val composerStateHolder = remember { mutableStateOf<ComposerState>(ComposerState.Waiting(null)) }
    var composerState by composerStateHolder
    val draftState = remember { mutableStateOf("") }
    val sendAgainState = remember { mutableStateOf<ChatMessage?>(null) }
    var sendAgain by sendAgainState
    val errorState = remember { mutableStateOf<String?>(null) }
    var pickError by errorState
    // The reply target is per conversation and never survives a switch.
    val replyDraft = remember(contactId) { ReplyDraft() }
    val incognitoKeyboard = remember(graph) { graph.settings.incognitoKeyboard }
    // Keyed on the contact so a conversation switch starts from its own
    // observed baseline.
    val visitWatch = remember(contactId) { VisitWatch() }
    val scope = rememberCoroutineScope()
    val callGate = rememberCallGate(graph)
    val listState = rememberLazyListState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // True from STARTED upward, so a started but not resumed screen also counts. The poll,
    // visibility and visit tracking all key on this flag.
    val lifecycleResumed = lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    var timerSheetOpen by remember { mutableStateOf(false) }
    val attachingState = remember { mutableStateOf(false) }
    var attaching by attachingState
    val preparingState = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val timerVersion by graph.timers.changes.collectAsState()
    // Re-read whenever timers.changes emits a new version or the contact changes. Until then the
    // remembered value is reused.
    val disappearingTimer = remember(timerVersion, contactId) { graph.timers.timer(contactId) }

    DisposableEffect(contactId) {
        // Runs when contactId changes and when the screen leaves composition. Either way, a
        // recording for the old conversation is cancelled.
        onDispose { graph.voiceRecorder.cancel() }
    }

    // A recording must not outlive the screen, the app or the window focus:
    // each of them cancels it.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        graph.voiceRecorder.cancel()
    }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Re-keyed on focus, so only the change to unfocused cancels. Regaining focus does nothing.
    LaunchedEffect(windowFocused) {
        if (!windowFocused) graph.voiceRecorder.cancel()
    }

    // Runs once per contactId; a recomposition does not reopen the conversation.
    LaunchedEffect(contactId) { graph.chat.open(contactId) }

    // The conversation counts as visible exactly while the screen is started.
    DisposableEffect(contactId, lifecycleResumed) {
        // Disposal runs before the effect restarts with new keys. On a switch, the old contact is
        // therefore marked not visible before the new one is marked visible.
        if (lifecycleResumed) graph.chat.setVisible(contactId, true)
        onDispose { graph.chat.setVisible(contactId, false) }
    }
    // wasHidden is never set back to false here. After the first time the screen stops being
    // started, every later return to started calls shownAgain.
    LaunchedEffect(contactId, lifecycleResumed) {
        // Only a conversation that was hidden and is now shown again counts as
        // a new visit.
        if (!lifecycleResumed) {
            visitWatch.wasHidden = true
        } else if (visitWatch.wasHidden) {
            graph.chat.shownAgain(contactId)
        }
    }
    LaunchedEffect(disappearingTimer) {
        // Clearing the flag on each timer value lets the poll below re-arm the intro once more for
        // that value.
        visitWatch.introRearmed = false
    }
    // When the started flag turns false, the running loop is cancelled at its delay and the
    // restarted effect returns at once. When the screen is started again, a fresh loop begins.
    LaunchedEffect(contactId, lifecycleResumed) {
        // The poll runs only while the screen is started.
        if (!lifecycleResumed) return@LaunchedEffect
        while (true) {
            // The current state is passed in with the request; its result replaces it before
            // anything else in this iteration reads it.
            val nextState = graph.chat.composerState(contactId, composerState)
            composerState = nextState
            // The intro is re-armed at most once per timer value, and only
            // while connected.
            if (nextState is ComposerState.AwaitingFirstContact &&
                graph.connection.state.value == ConnectionState.CONNECTED &&
                !visitWatch.introRearmed
            ) {
                visitWatch.introRearmed = true
                graph.chat.rearmIntro(contactId)
            }
            // The clock is elapsedRealtime, so the RETRY_TIMER_MS comparison in watchStep is not
            // affected by wall-clock changes.
            val step =
                watchStep(
                    previous = visitWatch.previous,
                    next = nextState,
                    timerMs = visitWatch.timerMs,
                    nowMs = SystemClock.elapsedRealtime(),
                )
            // The timer is stored before expire and drain run, so a suspended or throwing call
            // cannot leave the old timer in place to fire again.
            visitWatch.timerMs = step.timerMs
            if (step.expire) graph.chat.expireUnacknowledged()
            if (step.drain) graph.chat.flushQueued(contactId)
            // previous is updated only after watchStep has compared it. The next iteration
            // therefore sees a Secure-to-Secure poll as no transition.
            visitWatch.previous = nextState
            delay(COMPOSER_POLL_MS)
        }
    }

    // Keyed on the count only. An in-place change with the same size does not scroll, while any
    // change in count, including a deletion, does.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            // With 12 messages this scrolls to index 11, which is the newest message because each
            // item holds exactly one message.
            listState.animateScrollToItem(messages.size - 1)
        }
    }

    // A reply reference names by id. Drop the target when that message is gone,
    // so a reply to a deleted row never ships or renders a dangling reference.
    LaunchedEffect(messages) { replyDraft.keepOnly(messages.mapTo(HashSet()) { it.id }) }

    // The one staged item awaiting review.
    val pendingState = remember { mutableStateOf<Pending?>(DemoMode.reviewPending(context)) }
    // Initial value comes from DemoMode.reviewPending, so a pending item can exist before the user
    // picks anything.
    val pending by pendingState

    // A pending item belongs to one conversation and is dropped on a switch; a capture is wiped.
    DisposableEffect(contactId) { PendingReviewDisposable(pendingState) }
    LaunchedEffect(contactId) {
        // The collection lasts until contactId changes. Refusals for other contacts are ignored,
        // and a matching one is shown as a blocked file when nothing else is staged.
        graph.chat.sendRefusals.collect(SendRefusalCollector(contactId, pendingState))
    }

    val cameraState = remember { mutableStateOf(false) }
    var camera by cameraState
    val cameraDeniedState = remember { mutableStateOf(false) }
    var cameraDenied by cameraDeniedState
    // Checked once per context. When false, the attach sheet gets null for the camera entry.
    val hasCamera =
        remember(context) {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        }
    // A grant opens the camera overlay; a denial shows the dialog that offers app settings.
    val cameraPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) camera = true else cameraDenied = true
        }
    val cameraRationaleState = remember { mutableStateOf(false) }
    var cameraRationale by cameraRationaleState

    // The camera must stop with the screen, and an unsent capture is dropped.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // Only a Captured item is dropped. A photo or file picked from storage survives the stop.
        camera = false
        pending?.let { if (it is Pending.Captured) endReview(pendingState, it) }
    }
    DisposableEffect(contactId) {
        // Leaving the conversation closes the camera too.
        onDispose { camera = false }
    }

    // A null uri means the picker was closed without a choice, so nothing is staged and no error
    // is shown.
    val photoPicker =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // The package manager and name are read here on the main thread before the coroutine
            // starts. The check itself runs inside chatScreenPickPhoto.
            val packageManager = context.packageManager
            val packageName = context.packageName
            // The source is checked here; the bytes are read, up to the limit, when it is sent.
            scope.launch { chatScreenPickPhoto(uri, packageName, packageManager, pendingState, errorState) }
        }

    // Rebuilt per graph and contact. The effect on the next line disposes the old instance because
    // it is keyed on that instance.
    val saveFlow = remember(graph, contactId) { SaveFlow.forGraph(graph, context) }
    DisposableEffect(saveFlow) { onDispose { saveFlow.dispose() } }
    val createDocument =
        rememberLauncherForActivityResult(CreateDocumentFor()) { uri ->
            scope.launch { DocumentExportAction(saveFlow, uri)() }
        }
    // Feeds a (name, mime) pair to CreateDocumentFor. The chosen uri then flows into
    // DocumentExportAction through the launcher above.
    val saveAs: (String, String) -> Unit = { name, mime ->
        createDocument.launch(name to mime)
    }
    // Runs the save request in the screen scope. It may call saveAs, which opens the system
    // create-document picker.
    val onSave: (ChatMessage, SaveAction) -> Unit = { m, action ->
        scope.launch { SaveRequestAction(saveFlow, action, m, saveAs)() }
    }

    // A photo sent as a file keeps the photo naming; any other document is named as picked.
    val pickPhotoAsFile =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) takePicked(scope, context, graph, errorState, pendingState, uri, asPhoto = true)
        }
    val pickDocument =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) takePicked(scope, context, graph, errorState, pendingState, uri, asPhoto = false)
        }

    // The camera takes priority over any staged photo. Otherwise only the photo kinds Photo,
    // Original and Captured get an overlay, and the file kinds are shown by the sheet further
    // down.
    val overlay: (@Composable () -> Unit)? =
        if (camera) {
            {
                ModalOverlay("Take photo", { camera = false }) {
                    ChatScreenOverlayCamera(cameraState, pendingState)
                }
            }
        } else {
            val p = pending?.takeIf { it is Pending.Photo || it is Pending.Original || it is Pending.Captured }
            if (p != null) {
                {
                    // Pending is cleared before the send launches, so the overlay closes while the
                    // send runs. Retake goes through the permission check again rather than
                    // reopening the camera directly.
                    PhotoReviewOverlay(
                        p,
                        ChatScreenOverlaySend(p, pendingState, scope, preparingState, context, graph, contactId, errorState),
                        ChatScreenOverlayDismissCamera(p, pendingState, context, cameraState, cameraRationaleState),
                        ChatScreenOverlayDismiss(p, pendingState),
                        if (p is Pending.Captured) "Retake" else "Cancel",
                    )
                }
            } else {
                // A null overlay makes ModalOverlayHost show only the screen content.
                null
            }
        }

    ModalOverlayHost(overlay) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(RC.colors.surface)
                    .systemBarsPadding()
                    .imePadding(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.xs, vertical = RCSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
                    ) {
                        // The name is empty until the contact loads. The weight without fill keeps
                        // it from pushing the timer indicator off screen.
                        Text(
                            contact?.displayName ?: "",
                            modifier = Modifier.weight(1f, fill = false),
                            color = RC.colors.textPrimary,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        DisappearingTimerIndicator(disappearingTimer)
                    }
                    // The subtitle uses the accent color for Secure, danger for KeyRejected and
                    // secondary text for every other state. The status line below uses a different
                    // mapping.
                    Text(
                        composerState.subtitle,
                        color =
                            when (composerState) {
                                ComposerState.Secure -> RC.colors.accent
                                ComposerState.KeyRejected -> RC.colors.danger
                                else -> RC.colors.textSecondary
                            },
                        fontSize = 13.sp,
                    )
                }
                // Both call buttons share this rule: they are off until the contact has loaded and
                // whenever the key was rejected.
                IconButton(
                    onClick = CameraCallAction(callGate, scope, graph, contactId, errorState),
                    modifier = Modifier.testTag("chat.videoCall").semantics { contentDescription = "Start video call" },
                    enabled = contact != null && composerState != ComposerState.KeyRejected,
                ) {
                    Icon(Icons.Default.Videocam, contentDescription = null)
                }
                IconButton(
                    onClick = AudioCallAction(callGate, scope, graph, contactId, errorState),
                    modifier = Modifier.testTag("chat.call").semantics { contentDescription = "Start voice call" },
                    enabled = contact != null && composerState != ComposerState.KeyRejected,
                ) {
                    Icon(Icons.Default.Call, contentDescription = null)
                }
                IconButton(
                    onClick = { timerSheetOpen = true },
                    modifier =
                        Modifier.testTag("chat.timerButton").semantics {
                            // The label is exposed as the state description, so accessibility
                            // services read the current timer value.
                            stateDescription = disappearingTimer.label
                        },
                ) {
                    Text(disappearingTimer.label)
                }
                contact?.let {
                    AvatarView(it.displayName, 32.dp, Modifier.padding(end = RCSpace.md))
                }
            }

            val name = contact?.displayName ?: ""
            // Recomputed only when the message list changes. The current time is captured then, so
            // day labels do not refresh on their own while the list stays the same.
            val groups = remember(messages) { transcriptGroups(messages, System.currentTimeMillis()) }
            // One item per message, with its day header inside the item, so the last index is
            // the newest message.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(vertical = RCSpace.sm),
                content = MessageListBuilder(
                    messagesState, groups, name, replyDraft, onSave, callGate, scope, graph, contactId,
                    errorState, sendAgainState,
                ),
            )

            // During the exit animation the target is already null; the bar keeps showing the
            // last target while it slides out.
            AnimatedVisibility(
                visible = replyDraft.target != null,
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
                content = ReplyBarContent(replyDraft, name),
            )

            // Computed once and shared by the status line and the message field, so both show the
            // same color.
            val lineColor = statusColor(composerState)
            composerState.statusLine?.let { line ->
                Text(
                    line,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg, vertical = RCSpace.xs),
                    color = lineColor,
                    fontSize = 13.sp,
                )
            }

            // The slot lambdas for the attach button, the field and the send button write the
            // shared holders directly. Their effects reach this screen through those holders
            // rather than through return values.
            VoiceComposerRow(
                graph,
                contactId,
                composerState == ComposerState.KeyRejected,
                composerState.placeholder,
                { composerState = ComposerState.Waiting(null) },
                { pickError = it },
                draftState.value.isEmpty(),
                { AttachButtonContent(attachingState, composerStateHolder, preparingState)() },
                { modifier, recording ->
                    MessageFieldContent(modifier, recording, lineColor, incognitoKeyboard, composerStateHolder, draftState)
                },
                // The send clears the field first and gives the draft back when the send fails
                // and nothing new was typed.
                { ChatSendButton(composerStateHolder, draftState, replyDraft, scope, graph, contactId, errorState)() },
            )
        }
    }

    // The last lambda clears attaching and is the sheet's way to close itself.
    if (attaching) {
        AttachSheet(
            { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            { pickPhotoAsFile.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            { pickDocument.launch(arrayOf("*/*")) },
            { attaching = false },
            if (hasCamera) {
                { openCamera(context, cameraState, cameraRationaleState) }
            } else {
                // Null removes the camera entry on devices without any camera.
                null
            },
        )
    }

    // The rationale precedes the system permission dialog.
    if (cameraRationale) {
        // Continue closes the rationale first, then requests CAMERA. The launcher callback then
        // opens the camera or the denial dialog.
        AlertDialog(
            onDismissRequest = { cameraRationale = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        cameraRationale = false
                        cameraPermission.launch(Manifest.permission.CAMERA)
                    },
                ) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = { cameraRationale = false }) { Text("Not now") }
            },
            text = {
                Text(
                    "The camera is used only while you are taking a picture. Nothing is " +
                        "captured otherwise, and the picture is reviewed before it can be sent.",
                )
            },
        )
    }

    // Shown after a denial. Open settings goes to this app's system details page, built from its
    // own package name.
    if (cameraDenied) {
        AlertDialog(
            onDismissRequest = { cameraDenied = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        cameraDenied = false
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            ),
                        )
                    },
                ) { Text("Open settings") }
            },
            dismissButton = {
                TextButton(onClick = { cameraDenied = false }) { Text("OK") }
            },
            title = { Text("Camera access") },
            text = { Text("Camera access was declined, so no capture was made.") },
        )
    }

    // Photo kinds are already shown by the overlay. Files, refused items and blocked items get the
    // confirm sheet with the same send and dismiss builders.
    pending?.let { p ->
        when (p) {
            is Pending.Photo, is Pending.Original, is Pending.Captured -> Unit
            is Pending.File, is Pending.Refused, is Pending.Blocked ->
                FileConfirmSheet(
                    p,
                    ChatScreenOverlaySend(p, pendingState, scope, preparingState, context, graph, contactId, errorState),
                    ChatScreenOverlayDismiss(p, pendingState),
                )
            else -> Unit
        }
    }

    // The dontShowAgain choice from the host is passed to confirm together with saveAs, so
    // confirming can still open the create-document picker.
    SaveFlowHost(saveFlow) { dontShowAgain ->
        scope.launch { saveFlow.confirm(dontShowAgain, saveAs) }
    }

    if (timerSheetOpen) {
        DisappearingTimerSheet(
            disappearingTimer,
            { graph.chat.setTimer(contactId, it) },
            { timerSheetOpen = false },
        )
    }

    // Single shared error dialog. Picks, sends, calls and retries all write the same holder, so a
    // newer message replaces an older one.
    pickError?.let { message ->
        AlertDialog(
            onDismissRequest = { pickError = null },
            confirmButton = {
                TextButton(onClick = { pickError = null }) { Text("OK") }
            },
            title = { Text("Something went wrong") },
            text = { Text(message) },
        )
    }

    // Shown only when retry has parked a message here. Cancel clears it without sending.
    sendAgain?.let { m ->
        AlertDialog(
            onDismissRequest = { sendAgain = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        ResendMessageAction(scope, sendAgainState, graph, m, errorState)()
                    },
                ) { Text("Send again") }
            },
            dismissButton = {
                TextButton(onClick = { sendAgain = null }) { Text("Cancel") }
            },
            title = { Text("Send again?") },
            // Only a send that may already have arrived asks first (see retry), and the text says so.
            text = { Text(ChatCopy.sendAgainBody) },
        )
    }
}

// Reads the picked content off the main thread, then reports the problem or merges it into the pending item.
private fun takePicked(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    graph: AppGraph,
    error: MutableState<String?>,
    pending: MutableState<Pending?>,
    uri: android.net.Uri,
    asPhoto: Boolean
) {
    // The scope is the screen's, so leaving the screen cancels a pick in progress. Only
    // describePickedUpload runs on IO, while the error or pending write happens after returning
    // from it.
    scope.launch {
        when (
            val described =
                withContext(Dispatchers.IO) { describePickedUpload(context, uri, graph, asPhoto) }
        ) {
            is Described.Problem -> error.setError(described.message)
            is Described.Ready ->
                pending.setPending(replacePending(pending.value, described.pending))
        }
    }
}

// Messages that may already have been delivered ask for confirmation before being sent again.
internal fun retry(
    scope: kotlinx.coroutines.CoroutineScope,
    pendingExpiredRetry: MutableState<ChatMessage?>,
    graph: AppGraph,
    error: MutableState<String?>,
    message: ChatMessage
) {
    // When needsDuplicateWarning says yes, the message is parked for the Send again dialog and
    // nothing is sent now. The dialog's confirm runs ResendMessageAction.
    if (MessageExpiry.needsDuplicateWarning(message.status, message.timestampMs, System.currentTimeMillis())) {
        pendingExpiredRetry.setPendingMessage(message)
        return
    }
    scope.launch {
        // A null result means the retry went through; any string is the text to show.
        val failure = graph.chat.retry(message.id)
        if (failure != null) {
            // The failure text goes to the shared error dialog.
            error.setError(failure)
        }
    }
}

@Composable
private fun statusColor(state: ComposerState): Color =
    when (state) {
        ComposerState.Secure -> RC.colors.textSecondary
        ComposerState.KeyRejected -> RC.colors.danger
        else -> RC.colors.warning
    }

/**
 * Plain readers of State values, one value each, with no transformation; messagesValue below is
 * the same.
 */
private fun contactValue(contact: State<ContactEntity?>): ContactEntity? = contact.value

internal fun messagesValue(messages: State<List<ChatMessage>>): List<ChatMessage> = messages.value

/**
 * Setters that assign the holder's value as given, including null; setText, setPendingMessage,
 * setError and setPending below behave the same way.
 */
private fun MutableState<ComposerState>.setComposerState(state: ComposerState) {
    value = state
}

internal fun MutableState<String?>.setText(text: String?) {
    value = text
}

internal fun MutableState<ChatMessage?>.setPendingMessage(message: ChatMessage?) {
    value = message
}

internal fun MutableState<String?>.setError(message: String?) {
    value = message
}

/**
 * Returns the lifecycle state held at the time of the call; pausedValue below does the same for an
 * Int holder.
 */
private fun lifecycleStateValue(lifecycleState: State<Lifecycle.State>): Lifecycle.State = lifecycleState.value

private fun pausedValue(paused: State<Int>): Int = paused.value

internal fun MutableState<Pending?>.setPending(pending: Pending?) {
    value = pending
}
