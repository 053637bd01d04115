/*
 * Shows one stored contact and lets the user act on it: mute, disappearing-message timer, sharing
 * their card as a code, scanning their code again, viewing and copying their keys, and deleting
 * them. The contact is observed from the store by id, and nothing is drawn while it is null. A
 * rescan runs through RescanArea and the states differing, rescanError, stopped and generation.
 * Each scanned code goes to graph.rescan, and the RescanStep it returns is applied by rescanned().
 * A Warn step opens a second dialog, and only its confirm saves the card with keysWarned set.
 * Deletion runs in graph.appScope and is awaited from the screen's scope, which then either exits
 * or shows an error.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.ContactCopy
import net.peltetec.client.model.ContactInfoCopy
import net.peltetec.client.model.KeyOriginCopy
import net.peltetec.client.model.SafetyNumberCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.RescanStep
import net.peltetec.client.service.devicePin
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.chat.DisappearingTimerRow
import net.peltetec.client.ui.chat.DisappearingTimerSheet
import net.peltetec.client.ui.qr.CameraPermissionGate
import net.peltetec.client.ui.qr.CardCode
import net.peltetec.client.ui.qr.QrScanner
import net.peltetec.client.ui.qr.rememberCameraPermission
import net.peltetec.client.ui.settings.GroupDivider
import net.peltetec.client.ui.settings.SettingsGroup
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/** Clears the rescan error and starts a fresh scanner. */
internal fun scanTheirCodeRestart(
    error: MutableState<String?>,
    stopped: MutableState<Boolean>,
    generation: MutableIntState,
) {
    // Drops the previous code's error, so the new scanner starts with no red text under it.
    error.value = null
    // RescanArea composes a QrScanner only while stopped is false, so this is what brings the
    // camera view back.
    stopped.value = false
    // A new generation keys a new scanner, so the camera reads again.
    generation.intValue++
}

/**
 * One contact: message them, mute, disappearing messages, their card to share or their code to
 * scan again, their keys and safety number, and deleting them.
 */
@Composable
fun ContactInfoScreen(
    graph: AppGraph,
    contactId: String,
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenSafety: () -> Unit,
    onUnfriendedExit: () -> Unit,
) {
    // Null until the store emits; a deleted contact turns it null again.
    val contact by remember(graph, contactId) { storeFlow { graph.contacts.observe(contactId) } }.collectAsState(null)
    // Coroutines launched here are cancelled when the screen leaves composition, which is why the
    // deletion below is handed to graph.appScope.
    val scope = rememberCoroutineScope()
    // The timer is re-read whenever timers.changes emits, as on the chat screen.
    val timerVersion by graph.timers.changes.collectAsState()
    // The lookup reruns for each new timerVersion or contactId and is cached otherwise, so a
    // recomposition alone does not read the timer again.
    val timer = remember(timerVersion, contactId) { graph.timers.timer(contactId) }
    var timerSheetOpen by remember { mutableStateOf(false) }
    var confirmingDelete by remember { mutableStateOf(false) }
    // True while a deletion is in flight; it disables the delete row so a second tap can't start
    // another.
    var deleting by remember { mutableStateOf(false) }
    // Set only when the deletion returns false, and cleared when a new one starts.
    var deleteError by remember { mutableStateOf<String?>(null) }

    // Scanning their code again: the scanner stops after one code, and a warning holds the card.
    var rescanning by remember { mutableStateOf(false) }
    // These are held as MutableState objects rather than delegated properties because
    // scanTheirCodeRestart, RescanArea and the restart action read and write them directly. While
    // differing is non-null, the keys-differ dialog is shown.
    val differing = remember { mutableStateOf<ContactCard.Validated?>(null) }
    val rescanError = remember { mutableStateOf<String?>(null) }
    val stopped = remember { mutableStateOf(false) }
    // Each increment re-keys the QrScanner in RescanArea, so the scanner starts over with fresh
    // state.
    val generation = remember { mutableIntStateOf(0) }

    // While the contact is null nothing below runs, dialogs included. The states above are
    // remembered before this return, so they keep their values while the contact is missing.
    val c = contact ?: return

    // Applies the outcome of a scan or a save to the screen state. The scanner stays stopped on
    // Warn and on Error, so RescanArea offers scan-again after either.
    fun rescanned(step: RescanStep) {
        when (step) {
            is RescanStep.Warn -> differing.value = step.card
            // A save closes the rescan area, and the scan-their-code row comes back in its place.
            RescanStep.Saved -> {
                differing.value = null
                rescanning = false
            }
            is RescanStep.Error -> rescanError.value = step.text
        }
    }

    // Only the header row stays fixed at the top; everything below it scrolls.
    Column(Modifier.fillMaxSize().background(RC.colors.surface).systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = RCSpace.lg, end = RCSpace.xs, top = RCSpace.sm, bottom = RCSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Marked as a heading so screen readers can jump to it.
            Text(
                ContactInfoCopy.title,
                modifier = Modifier.weight(1f).semantics { heading() },
                color = RC.colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            TextButton(onClick = onBack) { Text(ContactInfoCopy.done, color = RC.colors.accent) }
        }

        // Each top-level group below is separated by the xl spacing.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = RCSpace.lg),
            verticalArrangement = Arrangement.spacedBy(RCSpace.xl),
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg),
                verticalArrangement = Arrangement.spacedBy(RCSpace.sm),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AvatarView(c.displayName, 72.dp)
                Text(c.displayName, color = RC.colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                // The identity key's preview is shown in monospace under the name.
                Text(ContactCard.preview(c.identityKey), color = RC.colors.textSecondary, fontFamily = FontFamily.Monospace)
            }

            SettingsGroup(null) {
                InfoRow(ContactInfoCopy.message, tag = "contactInfo.message", onClick = onOpenChat)
                GroupDivider()
                // The row follows the stored flag, so it changes once the store has the new value.
                InfoRow(
                    if (c.isMuted) ContactInfoCopy.unmute else ContactInfoCopy.mute,
                    value = if (c.isMuted) ContactInfoCopy.muted else ContactInfoCopy.notMuted,
                    footnote = ContactInfoCopy.muteHint,
                    tag = "contactInfo.mute",
                ) { scope.launch { graph.contacts.setMuted(c.id, !c.isMuted) } }
                GroupDivider()
                // Tapping the row only opens the sheet; the sheet itself is drawn after the main
                // column.
                DisappearingTimerRow(timer) { timerSheetOpen = true }
            }

            SettingsGroup(ContactInfoCopy.share) {
                Column(
                    Modifier.fillMaxWidth().padding(RCSpace.lg),
                    verticalArrangement = Arrangement.spacedBy(RCSpace.md),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Their card can only be passed on whole: a card without its KEM key and
                    // bundle signature would be refused by whoever scans it.
                    val kem = c.kemKey
                    val signature = c.cardSignature
                    if (kem != null && signature != null) {
                        // The payload is rebuilt only when a contact value that is not equal to
                        // the last one arrives, not on every recomposition. devicePin() is called
                        // on the same contact value.
                        val payload = remember(c) {
                            ContactCard.payload(
                                c.displayName, c.identityKey, c.agreementKey, kem, signature,
                                c.keyVersion, c.devicePin(),
                            )
                        }
                        Text(ContactInfoCopy.shareTitle(c.displayName), color = RC.colors.textPrimary, fontSize = 16.sp)
                        CardCode(payload, ContactInfoCopy.shareCodeLabel(c.displayName))
                        Text(ContactInfoCopy.shareBody(c.displayName), color = RC.colors.textSecondary, fontSize = 13.sp)
                    } else {
                        // Shown in place of the code when the KEM key or the card signature is
                        // missing.
                        Text(ContactInfoCopy.needsTheirCode, color = RC.colors.textSecondary, fontSize = 13.sp)
                    }
                    // A null line from recoveryLine means no text is drawn at all.
                    ContactInfoCopy.recoveryLine(c.deviceKey != null, c.deviceKeyHardware)?.let {
                        Text(it, color = RC.colors.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
                GroupDivider()
                // The row and the scanner area replace each other; rescanning is set back to false
                // only by a Saved step.
                if (!rescanning) {
                    InfoRow(KeyOriginCopy.scanTheirCode, hint = ContactInfoCopy.recoveryHint, tag = "contactInfo.rescan") {
                        // The reset happens before rescanning becomes true, so RescanArea's first
                        // frame already shows a live scanner with no old error.
                        scanTheirCodeRestart(rescanError, stopped, generation)
                        rescanning = true
                    }
                } else {
                    // If the screen leaves composition while graph.rescan.scanned is running, that
                    // call is cancelled along with the scope and rescanned is never reached.
                    RescanArea(rescanError.value, stopped, generation, onCode = { code ->
                        // One code per scanner; the scanner has already stopped itself.
                        stopped.value = true
                        scope.launch { rescanned(graph.rescan.scanned(c, code)) }
                    }, onRestart = ScanTheirCodeRestartAction(differing, rescanError, stopped, generation))
                }
            }

            SettingsGroup(ContactInfoCopy.encryption) {
                // Each KeyRow keeps its own whole-key and copied state.
                KeyRow(graph, ContactInfoCopy.identityKey, c.identityKey, c.displayName)
                GroupDivider()
                KeyRow(graph, ContactInfoCopy.agreementKey, c.agreementKey, c.displayName)
                GroupDivider()
                // The row's value is fixed copy text; the safety number itself is on the screen
                // that onOpenSafety leads to.
                InfoRow(SafetyNumberCopy.rowTitle, value = SafetyNumberCopy.rowValue, tag = "contactInfo.safety", onClick = onOpenSafety)
            }

            // addedAt is read as epoch milliseconds and formatted as a long date in the default
            // locale.
            Text(
                ContactInfoCopy.added(DateFormat.getDateInstance(DateFormat.LONG).format(Date(c.addedAt))),
                modifier = Modifier.padding(horizontal = RCSpace.xxl),
                color = RC.colors.textSecondary,
                fontSize = 12.sp,
            )

            SettingsGroup(null) {
                // A tap only opens the confirmation dialog; nothing is removed until that dialog
                // is confirmed.
                Text(
                    ContactInfoCopy.deleteContact,
                    color = RC.colors.danger, fontSize = 16.sp, fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .testTag("contactInfo.delete")
                        .clickable(enabled = !deleting, role = Role.Button) { confirmingDelete = true }
                        .padding(vertical = RCSpace.md),
                )
            }
            deleteError?.let {
                // The error appears below the delete row, in the danger colour.
                Text(it, modifier = Modifier.padding(horizontal = RCSpace.xxl), color = RC.colors.danger, fontSize = 12.sp)
            }
        }
    }

    if (timerSheetOpen) {
        // The chosen timer goes to graph.chat.setTimer, and the row's value changes only when
        // timers.changes emits again.
        DisappearingTimerSheet(
            timer,
            { graph.chat.setTimer(contactId, it) },
            { timerSheetOpen = false },
        )
    }

    if (confirmingDelete) {
        // Confirming closes the dialog, marks the deletion as running and clears any earlier error
        // before the work starts.
        AlertDialog(
            onDismissRequest = { confirmingDelete = false },
            title = { Text(ContactInfoCopy.deleteTitle(c.displayName)) },
            text = { Text(ContactInfoCopy.deleteMessage) },
            confirmButton = {
                TextButton(onClick = {
                    confirmingDelete = false
                    deleting = true
                    deleteError = null
                    // Runs in appScope, so the deletion carries on after this screen is left.
                    scope.launch {
                        // The await happens in the screen's scope. If the screen has already left,
                        // nothing after this line runs, neither the exit callback nor the error,
                        // while the deletion itself keeps going.
                        val removed = graph.appScope.async { graph.contactDeletion.delete(c.id) }.await()
                        deleting = false
                        // On false, deleting is already back to false, so the delete row can be
                        // tapped again.
                        if (removed) onUnfriendedExit() else deleteError = ContactInfoCopy.deleteFailed
                    }
                }) { Text(ContactInfoCopy.deleteConfirm, color = RC.colors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirmingDelete = false }) { Text(ContactInfoCopy.cancel) } },
        )
    }

    // Their scanned card has other keys than the ones saved: saving it needs a second yes.
    differing.value?.let { card ->
        AlertDialog(
            onDismissRequest = ScanTheirCodeRestartAction(differing, rescanError, stopped, generation),
            text = { Text(ContactCopy.keysDiffer) },
            confirmButton = {
                TextButton(onClick = {
                    differing.value = null
                    scope.launch { rescanned(graph.rescan.save(card, keysWarned = true)) }
                }) { Text(ContactCopy.saveAnyway) }
            },
            dismissButton = {
                TextButton(onClick = ScanTheirCodeRestartAction(differing, rescanError, stopped, generation)) {
                    // Cancel and a tap outside the dialog both run the same restart action that
                    // RescanArea's scan-again button uses.
                    Text(ContactCopy.cancel)
                }
            },
        )
    }
}

/** The camera for scanning their code again, with the error of the last code and a restart. */
@Composable
private fun RescanArea(
    error: String?,
    stopped: MutableState<Boolean>,
    generation: MutableIntState,
    onCode: (String) -> Unit,
    onRestart: () -> Unit,
) {
    // Draws the camera when permission allows it, then any error, then the scan-again button once
    // a code has been read.
    Column(
        Modifier.fillMaxWidth().padding(RCSpace.lg),
        verticalArrangement = Arrangement.spacedBy(RCSpace.md),
    ) {
        val camera = rememberCameraPermission()
        // Permission handling belongs to the gate; the scanner is drawn only inside the content
        // the gate is given.
        CameraPermissionGate(camera.granted, camera.request, camera.deniedOnce) {
            if (!stopped.value) {
                // A new generation value throws away the old QrScanner and its state, so the new
                // one can read a code again.
                key(generation.intValue) {
                    QrScanner(
                        onCode = onCode,
                        modifier = Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(RCRadius.card)),
                    )
                }
            }
        }
        // The error comes from the last scan or save.
        error?.let { Text(it, color = RC.colors.danger, fontSize = 13.sp) }
        // Offered once a code was read, whatever came of it.
        if (stopped.value) {
            // The minimum height of 44 dp gives the button a full-size touch target.
            TextButton(onClick = onRestart, modifier = Modifier.heightIn(min = 44.dp)) { Text(KeyOriginCopy.scanAgain) }
        }
    }
}

/** A tappable row in a contact info group, with an optional value and footnote. */
@Composable
private fun InfoRow(
    title: String,
    value: String? = null,
    footnote: String? = null,
    hint: String? = null,
    tag: String,
    onClick: () -> Unit,
) {
    // The whole column is one click target, at least 44 dp high. hint is used only as the
    // accessibility label for the click action.
    Column(
        Modifier.fillMaxWidth()
            .heightIn(min = 44.dp)
            .testTag(tag)
            .clickable(role = Role.Button, onClickLabel = hint, onClick = onClick)
            .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
        verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title takes all the width the value leaves free, which pushes the value to the
            // right edge.
            Text(title, modifier = Modifier.weight(1f), color = RC.colors.accent, fontSize = 16.sp)
            value?.let { Text(it, color = RC.colors.textSecondary, fontSize = 15.sp) }
        }
        // The footnote sits under the title row, in smaller secondary text.
        footnote?.let { Text(it, color = RC.colors.textSecondary, fontSize = 12.sp) }
    }
}

/** One of their keys: its ends, the whole key on request, and a copy action. */
@Composable
private fun KeyRow(graph: AppGraph, label: String, key: String, name: String) {
    // This is a per-row toggle for showing the full key under the short one.
    var whole by remember { mutableStateOf(false) }
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so the label turns back 1.5 s after each copy.
    LaunchedEffect(copied) {
        // When copied is set back to false the effect launches once more but does nothing, so the
        // reset does not loop.
        if (copied) {
            delay(1_500)
            copied = false
        }
    }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
        verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
    ) {
        // Tapping the label or the short value toggles the full key. The merged semantics let a
        // screen reader announce the label and the owner's name as one node.
        Column(
            Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClickLabel = ContactInfoCopy.showsWholeKey) { whole = !whole }
                .semantics(mergeDescendants = true) { contentDescription = "$label. ${ContactInfoCopy.keyOwner(name)}" },
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(label, color = RC.colors.textPrimary, fontSize = 16.sp)
            Text(ContactInfoCopy.keyValue(key), color = RC.colors.textSecondary, fontSize = 13.sp)
        }
        // The full key sits inside a SelectionContainer, so it can be selected, and not only
        // copied through the button.
        if (whole) {
            SelectionContainer {
                Text(key, color = RC.colors.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
            }
        }
        // The key goes to graph.clipboard.copyPublic, and the label then reads as copied until the
        // effect above resets it.
        TextButton(
            onClick = {
                graph.clipboard.copyPublic(key)
                copied = true
            },
            modifier = Modifier.heightIn(min = 44.dp),
        ) { Text(if (copied) ContactInfoCopy.copied else ContactInfoCopy.copyKey) }
    }
}
