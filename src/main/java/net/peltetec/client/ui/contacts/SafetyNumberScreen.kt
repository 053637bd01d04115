/*
 * Renders a contact's safety number and the ways to verify it: showing it as text or a QR code,
 * copying it, scanning or pasting the contact's code, and marking it as compared. The contact
 * record is observed from the store, while the digits are fetched once per contact id in a
 * launched effect. Nothing is drawn until the contact record arrives. Several pieces of state are
 * held as MutableState objects rather than plain delegates so they can be shared with the confirm,
 * scan and paste handlers, which write the outcome, the error and the open or closed dialogs back
 * into the screen. A contact can be marked as compared in two ways: from a confirmation dialog, or
 * directly after a scan reports a match.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.peltetec.client.core.SafetyScanResult
import net.peltetec.client.model.SafetyNumberCopy
import net.peltetec.client.model.SafetyNumberFormat
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.SafetyMark
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.HiddenWhileRecorded
import net.peltetec.client.ui.qr.CameraPermissionGate
import net.peltetec.client.ui.qr.PlainCode
import net.peltetec.client.ui.qr.rememberCameraPermission
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/** How long the copied safety number stays on the clipboard. */
private const val SAFETY_NUMBER_CLIP_MS = 90_000L

/**
 * Shows a contact's safety number so it can be compared in person, shown as a QR code or checked
 * by scanning their code, and lets the user mark it as compared.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SafetyNumberScreen(
    graph: AppGraph,
    contactId: String,
    onBack: () -> Unit,
) {
    // Keyed on both graph and contactId, so switching contact builds a new flow; the collected
    // value starts as null until the store emits.
    val contact by remember(graph, contactId) { storeFlow { graph.contacts.observe(contactId) } }.collectAsState(null)
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // Kept as a holder, not only a delegate, because ConfirmClick is handed digitsState itself.
    val digitsState = remember { mutableStateOf<String?>(null) }
    var digits by digitsState
    // Separates "still loading" from "loaded but no number", so the no-keys message does not flash
    // while the lookup runs.
    var loaded by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // The holder goes to ConfirmClick, which gets the job of closing the dialog after a confirm.
    val confirmingState = remember { mutableStateOf(false) }
    var confirming by confirmingState
    // The mark and scan handlers below are handed these state holders and set them themselves.
    val errorTextState = remember { mutableStateOf<String?>(null) }
    val errorText by errorTextState
    val markedOverMismatchState = remember { mutableStateOf(false) }
    val markedOverMismatch by markedOverMismatchState
    var showingCode by remember { mutableStateOf(false) }
    // Both holders go to ScanScreenContent and ScanCodeHandler, which record the outcome and close
    // the scanner themselves.
    val scanningState = remember { mutableStateOf(false) }
    var scanning by scanningState
    val scanOutcomeState = remember { mutableStateOf<SafetyScanResult?>(null) }
    var scanOutcome by scanOutcomeState

    // Runs again only when contactId changes. loaded is set even when number() returns null, which
    // is what lets the no-keys message appear.
    LaunchedEffect(contactId) {
        digits = graph.safety.number(contactId)
        loaded = true
    }

    // Keyed on copied, so the effect restarts each time the flag changes; about 1.5 s after it
    // turns true, the label reverts to "Copy number".
    LaunchedEffect(copied) {
        if (copied) {
            delay(1_500)
            copied = false
        }
    }

    // Returns before anything is composed, including the dialogs at the end, so a null contact
    // shows a blank screen and hides any open dialog.
    val entity = contact ?: return
    // Read into a local val so the null check below can smart-cast it for the rest of the block.
    val d = digits

    Column(Modifier.fillMaxSize().background(RC.colors.surfaceRaised).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = RCSpace.xs, vertical = RCSpace.sm)) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back", tint = RC.colors.accent) }
        }
        Column(Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = RCSpace.xl)
                .padding(bottom = RCSpace.lg),
            verticalArrangement = Arrangement.spacedBy(RCSpace.md)) {
            Column(verticalArrangement = Arrangement.spacedBy(RCSpace.xs)) {
                Text("Safety number", modifier = Modifier.semantics { heading() },
                    color = RC.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(SafetyNumberCopy.body(entity.displayName),
                    color = RC.colors.textSecondary, fontSize = 15.sp)
            }

            // While loading, d is null and loaded is false, so nothing appears here; only a
            // finished lookup that returns null shows the no-keys message.
            if (d == null) {
                if (loaded) Text("pelteTec has no saved keys for this contact yet. Scan their code first.",
                    color = RC.colors.danger, fontSize = 12.sp)
            } else {
                HiddenWhileRecorded(Modifier.fillMaxWidth()
                    .background(RC.colors.surfaceSunken, RoundedCornerShape(RCRadius.card))) {
                    // In the groups the text below asks to compare.
                    SelectionContainer {
                        // SafetyNumberText(d) returns a value that is invoked at once to emit the
                        // text, and SelectionContainer makes that text selectable.
                        SafetyNumberText(d)()
                    }
                }
                Text("Compare every group, or scan their code below.",
                    color = RC.colors.textSecondary, fontSize = 15.sp)

                // The QR code is drawn only on request and always sits on a white padded card,
                // whatever the theme, so the dark modules keep their contrast for a scanner.
                if (showingCode) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Box(Modifier.background(Color.White, RoundedCornerShape(RCRadius.card))
                            .padding(RCSpace.lg)) {
                            PlainCode(SafetyNumberFormat.qrText(d), 200.dp, "Safety number QR code")
                        }
                    }
                }

                FlowRow(horizontalArrangement = Arrangement.spacedBy(RCSpace.md)) {
                    // The 44 dp minimum height keeps these text buttons a usable touch size.
                    TextButton(onClick = { showingCode = !showingCode }, modifier = Modifier.heightIn(min = 44.dp)) {
                        Text(if (showingCode) "Hide QR code" else "Show QR code")
                    }

                    // Clears any earlier outcome before opening the scanner, so a stale result is
                    // not shown under the new scan.
                    TextButton(onClick = {
                        scanOutcome = null
                        scanning = true
                    }, modifier = Modifier.heightIn(min = 44.dp)) {
                        Text("Scan their safety number")
                    }
                }
                scanOutcome?.let { outcome ->
                    Text(scanMessage(outcome),
                        color = if (outcome == SafetyScanResult.MATCH) RC.colors.textPrimary else RC.colors.danger,
                        fontSize = 15.sp)
                    // Only a MATCH on a contact not yet compared offers this shortcut. It calls
                    // markCompared directly with the displayed digits, skipping the confirmation
                    // dialog that the lower button uses.
                    if (outcome == SafetyScanResult.MATCH && entity.safetyNumberComparedAt == null) {
                        PrimaryButton("Mark as compared") {
                            scope.launch {
                                // applied copies the returned mark's error and mismatch flag into
                                // the shared holders. The outcome is then cleared so the match
                                // message and this button disappear.
                                applied(errorTextState, markedOverMismatchState, graph.safety.markCompared(contactId, d))
                                scanOutcome = null
                                view.announceForAccessibility("Marked as compared")
                            }
                        }
                    }
                }
                // The stored value goes to Date(long), so it is read as epoch milliseconds and
                // formatted as a long date in the device's default locale.
                entity.safetyNumberComparedAt?.let { at ->
                    val formatted = DateFormat.getDateInstance(DateFormat.LONG).format(Date(at))
                    Text(SafetyNumberCopy.comparedOn(formatted),
                        color = RC.colors.textSecondary, fontSize = 15.sp)
                }
                // Only applied turns this flag on, after a mark comes back with markedOverMismatch
                // set.
                if (markedOverMismatch) {
                    Text("If their keys show as different again, scan their code in person.",
                        color = RC.colors.textSecondary, fontSize = 15.sp)
                }
                errorText?.let { Text(it, color = RC.colors.danger, fontSize = 12.sp) }

                // Copying is an explicit action, and the clipboard entry expires.
                Row(Modifier.fillMaxWidth()
                    .background(RC.colors.accentMuted, CircleShape)
                    .clickable(role = Role.Button) {
                        // The copy expires after SAFETY_NUMBER_CLIP_MS, which is 90 000 ms, i.e.
                        // 90 seconds.
                        graph.clipboard.copyPublic(d, SAFETY_NUMBER_CLIP_MS)
                        copied = true
                        view.announceForAccessibility("Copied")
                    }
                    .padding(vertical = RCSpace.md),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.ContentCopy, null,
                        modifier = Modifier.size(16.dp),
                        tint = RC.colors.accentOnMuted)
                    Spacer(Modifier.size(RCSpace.sm))
                    Text(if (copied) "Copied" else "Copy number",
                        color = RC.colors.accentOnMuted, fontSize = 17.sp)
                }
                Text("Don't compare by sending the number in pelteTec.",
                    color = RC.colors.textSecondary, fontSize = 12.sp)

                // The manual route only opens the confirmation dialog; the actual marking happens
                // in ConfirmClick.
                if (entity.safetyNumberComparedAt == null) {
                    PrimaryButton("Mark as compared") { confirming = true }
                }
            }
        }
    }

    if (confirming) {
        // The confirm handler receives the scope, the contact id and every holder it may need to
        // update, so marking, reporting errors and closing all happen inside ConfirmClick.
        AlertDialog(
            onDismissRequest = { confirming = false },
            confirmButton = {
                TextButton(
                    onClick = ConfirmClick(
                        scope, confirmingState, digitsState, graph, contactId,
                        errorTextState, markedOverMismatchState,
                    ),
                ) { Text("Mark as compared") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Cancel") } },
            title = { Text("Compared out of band?") },
            text = { Text(SafetyNumberCopy.confirmMessage) },
        )
    }

    // usePlatformDefaultWidth = false lets the dialog fill the screen instead of using the narrow
    // platform dialog width.
    if (scanning) {
        // Full-screen scanner for the contact's safety-number QR code.
        Dialog(onDismissRequest = { scanning = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(RC.colors.surface).systemBarsPadding()
                    .padding(RCSpace.lg),
                verticalArrangement = Arrangement.spacedBy(RCSpace.lg)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { scanning = false }) { Text("Cancel") }
                    Text("Scan their safety number", color = RC.colors.textPrimary, fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                        modifier = Modifier.weight(1f).semantics { heading() })
                    Spacer(Modifier.size(64.dp)) // balance the back control for a centred title
                }
                val perm = rememberCameraPermission()
                // The scanner is composed only after camera permission is granted. The outcome is
                // stored and announced before the dialog closes, so it is already in place when the
                // screen reappears.
                CameraPermissionGate(perm.granted, perm.request, perm.deniedOnce) {
                    // ScanScreenContent(...) returns a value that is invoked at once, just like
                    // SafetyNumberText above.
                    ScanScreenContent(scope, graph, contactId, view, scanOutcomeState, scanningState)()
                }
                // Their code's text, copied from their screen, compares the same way as a scan.
                val clipboard = LocalClipboardManager.current
                // Remembered inside the dialog content, so this flag resets each time the scanner
                // dialog opens.
                val pasted = remember { mutableStateOf(false) }
                // If the clipboard holds no text, the chain stops at null and nothing happens;
                // otherwise the text goes to the same kind of handler state as a camera scan.
                TextButton(onClick = {
                    clipboard.getText()?.text?.let(ScanCodeHandler(scope, pasted, graph, contactId, view, scanOutcomeState, scanningState))
                }) { Text(SafetyNumberCopy.paste) }
            }
        }
    }
}

/**
 * Reflects the outcome of marking the number as compared.
 */
internal fun applied(
    errorText: MutableState<String?>,
    markedOverMismatch: MutableState<Boolean>,
    mark: SafetyMark,
) {
    // This is an assignment rather than a merge, so a mark with no error clears any error left
    // from an earlier attempt.
    errorText.value = mark.errorText
    // The flag is only ever raised here, never lowered, so the hint stays until some other code
    // resets the holder.
    if (mark.markedOverMismatch) markedOverMismatch.value = true
}

/** User-facing text for the result of scanning a contact's safety-number code. */
fun scanMessage(r: net.peltetec.client.core.SafetyScanResult): String = when (r) {
    net.peltetec.client.core.SafetyScanResult.MATCH -> "The numbers match."
    net.peltetec.client.core.SafetyScanResult.MISMATCH ->
        "These numbers don't match. Don't mark as compared."
    net.peltetec.client.core.SafetyScanResult.INVALID -> "This isn't a safety number code."
    // The wording matches the no-keys message shown when no number could be loaded.
    net.peltetec.client.core.SafetyScanResult.NO_PIN ->
        "pelteTec has no saved keys for this contact yet. Scan their code first."
    net.peltetec.client.core.SafetyScanResult.UNINITIALIZED ->
        "Couldn't check the number right now. Try again in a moment."
}

/**
 * A full-width accent pill used for both "Mark as compared" actions; the whole surface is
 * clickable and is marked with the Button role for accessibility.
 */
@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth()
            .background(RC.colors.accent, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = RCSpace.md),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = RC.colors.textOnAccent, fontSize = 17.sp, fontWeight = FontWeight.Medium) }
}
