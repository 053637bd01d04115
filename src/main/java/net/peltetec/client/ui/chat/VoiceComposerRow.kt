/*
 * Chooses the composer's trailing control and runs the voice-note gesture behind the mic. Pointer,
 * button, accessibility, recorder and lifecycle events all become RecordInput values fed through
 * apply. apply reduces them with RecordGesture into the per-conversation RecordState and, once a
 * phase is final, either finishes the recorder and sends the bytes or cancels it. begin gates a
 * new take on the microphone grant and VoiceNote.mayStart, moves the state first and only then
 * opens the recorder in a coroutine. The MicHold kept in hold ties the gesture to that
 * asynchronous start and is cleared whenever a take ends.
 */
package net.peltetec.client.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch
import net.peltetec.client.model.VoiceCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.media.VoiceNote
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

/**
 * The composer row: attach, the field, then send — or, while the draft is empty, the mic. Holding
 * the mic records a voice note that goes out on release; sliding left cancels it and sliding up
 * locks it, after which it is sent or discarded with the buttons. While a take runs its time
 * covers the field, and the field takes no edits.
 */
@Composable
internal fun VoiceComposerRow(
    graph: AppGraph,
    contactId: String,
    keyRejected: Boolean,
    placeholder: String,
    onResetComposer: () -> Unit,
    onError: (String) -> Unit,
    draftEmpty: Boolean,
    attach: @Composable () -> Unit,
    field: @Composable (Modifier, Boolean) -> Unit,
    send: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Coroutines that open the recorder or send a note outlive the gesture that started them, but
    // end when this row leaves composition.
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val recorder = graph.voiceRecorder
    // One take per conversation; a switch starts from idle.
    var record by remember(contactId) { mutableStateOf(RecordState()) }
    // The MicHold of the take in progress, or null when there is none.
    val hold = remember(contactId) { mutableStateOf<MicHold?>(null) }
    val elapsed by recorder.elapsedMs.collectAsState()
    val interrupted by recorder.interrupted.collectAsState()
    // A grant starts nothing, so the user has to press again. Only a refusal is reported, through
    // onError.
    val micPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) onError(VoiceCopy.micDenied)
        }

    // The single entry point for every RecordInput. It reduces the input into the next RecordState
    // and, when that phase is final, tears the take down and either sends or cancels the
    // recording.
    fun apply(input: RecordInput) {
        val before = record
        // A release is measured on the recorder's clock, so a late tick never makes a take short.
        val next = RecordGesture.reduceAtRelease(before, input, recorder.elapsedMs.value)
        // Haptics depend on the pair of states, so RecordHaptics decides which transitions are
        // felt.
        if (RecordHaptics.fires(before, next)) haptic.performHapticFeedback(RecordHaptics.TYPE)
        // A phase that is not final only stores the new state, and the recorder keeps running.
        if (!next.phase.isFinal) {
            record = next
            return
        }
        // The take is reset and detached before any asynchronous work starts. Because of this,
        // begin's coroutine finds active false and does not send a second Interrupt.
        record = RecordState()
        val take = hold.value
        hold.value = null
        take?.active = false
        if (next.phase == RecordPhase.SENT) {
            // The levels and the generation are taken now, so the sent row shows this take's
            // waveform unless the media memory was cleared meanwhile.
            val levels = recorder.levels.value
            val generation = graph.mediaMemory.generation
            scope.launch {
                // A recorder that yields no bytes ends the send quietly, with no error shown.
                val bytes = recorder.finish() ?: return@launch
                graph.chat.sendVoice(contactId, bytes) { id ->
                    graph.mediaMemory.putRecordingLevelsIf(id, levels, generation)
                }?.let {
                    // A refused send re-reads the composer state, which may have changed under it.
                    onResetComposer()
                    onError(it)
                }
            }
        } else {
            // Every final phase other than SENT throws the recording away.
            recorder.cancel()
        }
    }

    // Starts a take. It checks the microphone, builds a MicHold for this conversation, moves the
    // state at once and only then opens the recorder in the background.
    fun begin(input: RecordInput) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        // Without the microphone the press only asks for it; nothing is recorded.
        if (!granted) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        val take = MicHold().also { it.contactId = contactId }
        // VoiceNote.mayStart weighs the grant, the new take's active flag and keyRejected. A
        // refusal leaves the state idle and nothing recorded.
        if (!VoiceNote.mayStart(granted, take.active, keyRejected)) return
        // The hold is stored before apply, so a final phase reached by this very input finds it
        // and clears it.
        hold.value = take
        apply(input)
        take.starting = true
        // started is only set once start returns, so the tick effect below ignores the recorder's
        // clock until then.
        take.job = scope.launch {
            val opened = recorder.start()
            take.starting = false
            take.started = opened
            // A microphone that would not open ends a hold that is still going.
            if (!opened && take.active) apply(RecordInput.Interrupt)
        }
    }

    // Runs on each new elapsed value; ticks count only after this take's recorder has reported
    // that it opened.
    LaunchedEffect(elapsed) {
        if (record.phase.isActive && hold.value?.started == true) apply(RecordInput.Tick(elapsed))
    }
    // Keyed on the flag's value, so it acts when interrupted changes to true and not again while
    // it stays true.
    LaunchedEffect(interrupted) {
        if (interrupted && record.phase.isActive) apply(RecordInput.Interrupt)
    }
    // The screen cancels the recorder when it pauses; the gesture ends with it.
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        if (record.phase.isActive) apply(RecordInput.Interrupt)
    }

    // Passed to field as its second argument, and also decides whether the overlay shows and which
    // trailing control is chosen below.
    val active = record.phase.isActive
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.sm, vertical = RCSpace.xs),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        attach()
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The field stays composed underneath, so the overlay's matchParentSize covers exactly
            // its area and nothing shifts.
            field(Modifier, active)
            if (active) {
                Row(
                    Modifier
                        .matchParentSize()
                        .background(RC.colors.surface)
                        .padding(horizontal = RCSpace.md)
                        .testTag("chat.recording"),
                    horizontalArrangement = Arrangement.spacedBy(RCSpace.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).background(RC.colors.danger, CircleShape))
                    Text(VoiceNote.duration(record.elapsedMs), style = RCType.rowSubtitle, color = RC.colors.textPrimary)
                    // The hint shows only while the finger is down; a locked take drops it.
                    if (record.phase == RecordPhase.HOLDING) {
                        // The hint follows the finger to the left.
                        Text(
                            VoiceCopy.slideToCancel,
                            Modifier.offset { IntOffset(record.dragX.dp.roundToPx(), 0) },
                            style = RCType.rowSubtitle,
                            color = RC.colors.textSecondary,
                        )
                    }
                }
            }
        }
        when {
            // Once the take is locked, the mic box leaves composition, which ends its gesture
            // loop; the two buttons finish the take instead.
            record.phase == RecordPhase.LOCKED -> {
                IconButton(onClick = { apply(RecordInput.DiscardTap) }, modifier = Modifier.testTag("chat.voiceDiscard")) {
                    Icon(Icons.Filled.Delete, contentDescription = VoiceCopy.discard, tint = RC.colors.danger)
                }
                IconButton(onClick = { apply(RecordInput.SendTap) }, modifier = Modifier.testTag("chat.voiceSend")) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = VoiceCopy.send, tint = RC.colors.accent)
                }
            }
            // active keeps the mic shown during a take even if the draft is no longer empty, so
            // its pointer loop survives until release.
            draftEmpty || active -> Box(
                Modifier
                    .size(44.dp)
                    .testTag("chat.mic")
                    .semantics {
                        contentDescription = VoiceCopy.record
                        // While no note can be sent, the field's placeholder says why.
                        if (keyRejected) {
                            stateDescription = placeholder
                        } else {
                            // Accessibility users start a take with one action; returning true
                            // reports the action as handled.
                            onClick(label = VoiceCopy.holdHint) { begin(RecordInput.AccessibleStart); true }
                        }
                    }
                    .pointerInput(contactId, keyRejected) {
                        // The block restarts when the conversation or keyRejected changes. While
                        // rejected it returns at once and no press is tracked.
                        if (keyRejected) return@pointerInput
                        awaitEachGesture {
                            awaitFirstDown()
                            // begin may start nothing, for example with no grant or when mayStart
                            // refuses. The loop still follows the finger but only acts while
                            // HOLDING.
                            begin(RecordInput.Down)
                            // Total movement since the press, in pixels, so a slide is always
                            // measured from the down point.
                            var moved = Offset.Zero
                            while (true) {
                                // An event without changes ends the gesture loop.
                                val change = awaitPointerEvent().changes.firstOrNull() ?: break
                                if (change.changedToUp()) {
                                    // A release after locking, or after the take has already
                                    // ended, is ignored.
                                    if (record.phase == RecordPhase.HOLDING) apply(RecordInput.Up)
                                    break
                                }
                                moved += change.positionChange()
                                // Marked consumed, so other pointer handlers see the movement as
                                // taken.
                                change.consume()
                                if (record.phase == RecordPhase.HOLDING) {
                                    // Pixels become dp values: at density 2.75, a 110 px slide to
                                    // the left arrives as Move(-40f, 0f).
                                    apply(RecordInput.Move(moved.x.toDp().value, moved.y.toDp().value))
                                }
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Greyed while keyRejected, matching the missing click action.
                Icon(
                    Icons.Filled.Mic,
                    contentDescription = null,
                    tint = if (keyRejected) RC.colors.textTertiary else RC.colors.accent,
                )
            }
            else -> send()
        }
    }
}
