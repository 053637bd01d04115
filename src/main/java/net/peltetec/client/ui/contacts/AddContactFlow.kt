package net.peltetec.client.ui.contacts

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.ContactCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.CardSource
import net.peltetec.client.service.ContactAdding
import net.peltetec.client.service.PasteNotice
import net.peltetec.client.service.SaveResult
import net.peltetec.client.service.ScanOutcome
import net.peltetec.client.ui.qr.CameraPermissionGate
import net.peltetec.client.ui.qr.CardCode
import net.peltetec.client.ui.qr.QrScanner
import net.peltetec.client.ui.qr.rememberCameraPermission
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.util.QrInput

/** Holds the add-contact flow's state. */
class AddContactFlow(
    private val contacts: () -> ContactAdding,
    private val scope: CoroutineScope,
    private val onFinished: (savedName: String?) -> Unit,
) {
    /**
     * Shared feedback for check and save failures; scanError and parseError hold only the
     * per-source "not a card" messages.
     */
    var error by mutableStateOf<String?>(null)

    var scanError by mutableStateOf<String?>(null)

    var parseError by mutableStateOf<String?>(null)

    /** A card offered for save. */
    internal var pending by mutableStateOf<PendingCard?>(null)

    /** A card whose keys differ from what the contact is already filed under. */
    internal var warning by mutableStateOf<PendingCard?>(null)

    /**
     * Set when a PasteNotice must be acknowledged; acknowledge clears it and then either saves or
     * finishes.
     */
    internal var notice by mutableStateOf<DeviceKeyNotice?>(null)

    internal var filled by mutableStateOf<FilledCard?>(null)
        private set

    /** The name the card offers, sanitised, shown as an editable default before the card is saved. */
    var name by mutableStateOf("")

    /** Whether a check or save is in flight; further requests are ignored meanwhile. */
    var busy by mutableStateOf(false)
        private set

    /**
     * busy is set before the coroutine starts, so a second call made before it runs is still
     * ignored; finally clears it on every outcome, cancellation included.
     */
    private fun run(failure: String, block: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            // Cancellation propagates; any other failure is reported as [failure].
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so a cancelled scope is not shown to the user as a failed check or
                // save.
                throw e
            } catch (e: Exception) {
                error = failure
            } finally {
                busy = false
            }
        }
    }

    /** Checks [text] against the contacts and offers the card for save or key replacement. */
    fun offer(text: String?, source: CardSource, notACard: String) = run("Couldn't check this code against your contacts. Try again.") {
        // A recognised-but-invalid code reports
        // its own reason instead of one that blames the QR code.
        when (val outcome = contacts().check(text)) {
            null -> error = notACard                                 // not a card at all
            is ScanOutcome.Save -> {
                error = null
                pending = PendingCard(outcome.card, source)
            }
            is ScanOutcome.Warn -> {
                error = null
                warning = PendingCard(outcome.card, source, true)
            }
            else -> error = outcome.error
        }
    }

    /** Accepts a candidate from the source named by [source], clearing that source's feedback slot. */
    fun fill(text: String?, source: CardSource, notACard: String): Boolean {
        val accepted = QrInput.accept(text)
        val card = accepted?.let(ContactCard::parse)
        // Only the calling source's slot is reset; feedback from the other source stays until that
        // source is used again.
        if (source == CardSource.SCAN) {
            scanError = null
        } else {
            parseError = null
        }
        // Both the QR acceptance and the card parse must succeed; filled keeps the accepted text,
        // which submit later checks again.
        if (accepted != null && card != null) {
            filled = FilledCard(accepted, source, card.identityKey, card.agreementKey)
            name = ContactCard.sanitizedName(card.name)
            error = null
            return true
        }
        if (source == CardSource.SCAN) {
            scanError = notACard
        } else {
            parseError = notACard
        }
        return false
    }

    fun submit() {
        // Without a filled card there is nothing to check, so submit does nothing.
        val filled = filled ?: return
        // The name is captured before the check runs.
        val typed = name
        run("Couldn't check this code against your contacts. Try again.") {
            when (val outcome = contacts().check(filled.text, typed)) {
                null -> error = "Could not parse contact data. Please check the pasted code."
                is ScanOutcome.Save -> {
                    error = null
                    commit(PendingCard(outcome.card, filled.source))
                }
                is ScanOutcome.Warn -> {
                    error = null
                    warning = PendingCard(outcome.card, filled.source, true)
                }
                else -> error = outcome.error
            }
        }
    }

    /** Clears any offer and commits [p]. */
    internal fun confirm(p: PendingCard) {
        // Offers are cleared before the save starts, so the same card cannot be confirmed a second
        // time.
        pending = null
        warning = null
        run("Couldn't save this contact. Try again.") { commit(p) }
    }

    /** Saves [p], or first asks for the acknowledgement its [PasteNotice] requires. */
    private suspend fun commit(p: PendingCard) {
        when (contacts().pasteNotice(p.card, p.source)) {
            PasteNotice.NONE -> save(p)
            PasteNotice.EXPLAIN_ONLY -> notice = DeviceKeyNotice(p, saves = false)
            PasteNotice.SAVE_AND_EXPLAIN -> notice = DeviceKeyNotice(p, saves = true)
            else -> Unit
        }
    }

    internal fun acknowledge(n: DeviceKeyNotice) {
        notice = null
        // An explain-only notice ends the flow with no saved name and nothing stored.
        if (!n.saves) {
            onFinished(null)
            return
        }
        run("Couldn't save this contact. Try again.") { save(n.pending) }
    }

    /** Declining is a no-op beyond clearing the offer: the card store is never touched. */
    internal fun cancel() {
        pending = null
        warning = null
    }

    private suspend fun save(p: PendingCard) {
        // Passes along whether this card was offered through a key warning.
        when (val result = contacts().saveCard(p.card, p.source, p.keysWarned)) {
            is SaveResult.Saved -> onFinished(result.contact.displayName)
            is SaveResult.Refused -> error = result.problem.message
            is SaveResult.Failed -> error = result.message
            // Overwrite refused: the contact's keys changed since the decision was last made.
            // Re-offer so the user can choose again knowing that, rather than losing the card.
            SaveResult.KeysChanged -> warning = PendingCard(p.card, p.source, keysWarned = true)
        }
    }
}

/**
 * Remembers an [AddContactFlow] for [graph]. The graph's requests are resolved lazily, and
 * [onFinished] always calls the latest callback passed in.
 */
@Composable
fun rememberAddContactFlow(graph: AppGraph, onFinished: (String?) -> Unit): AddContactFlow {
    // Work launched by the flow runs in this composition's scope and is cancelled when the
    // composable leaves composition.
    val scope = rememberCoroutineScope()
    // The flow is remembered only per graph, so it reads the callback through this state to reach
    // the newest `onFinished` without being rebuilt.
    val latestOnFinished by rememberUpdatedState(onFinished)
    // A new graph builds a new flow, so any pending card or warning held by the old one is
    // dropped.
    return remember(graph) {
        // Inside a lambda, so `graph.requests` is read each time the flow asks for it, not once
        // when the flow is built.
        AddContactFlow({ graph.requests }, scope) { latestOnFinished(it) }
    }
}

/**
 * The dialogs for [flow]: confirming a pending card, the identity warning, and the device-key
 * notice. Place inside the host's own MaterialTheme.
 */
@Composable
fun AddContactDialogs(flow: AddContactFlow) {
    // Each dialog is shown while its own state is non-null, and the captured value is the one
    // confirmed.
    flow.pending?.let { p ->
        AlertDialog(
            onDismissRequest = flow::cancel,
            title = { Text(ContactCopy.addTitle(p.card.name)) },
            text = { Text(ContactCopy.identityKeyLine(p.card.identityKey)) },
            confirmButton = { TextButton(onClick = { flow.confirm(p) }) { Text("Add contact") } },
            dismissButton = { TextButton(onClick = flow::cancel) { Text("Cancel") } },
        )
    }
    flow.warning?.let { w ->
        AlertDialog(
            onDismissRequest = flow::cancel,
            text = { Text(ContactCopy.keysDiffer) },
            confirmButton = { TextButton(onClick = { flow.confirm(w) }) { Text("Add anyway") } },
            dismissButton = { TextButton(onClick = flow::cancel) { Text("Cancel") } },
        )
    }
    // Dismissing this dialog acknowledges the notice rather than cancelling, so tapping outside
    // counts the same as OK.
    flow.notice?.let { n ->
        AlertDialog(
            onDismissRequest = { flow.acknowledge(n) },
            confirmButton = { TextButton(onClick = { flow.acknowledge(n) }) { Text("OK") } },
            title = { Text(if (n.saves) "About this contact's device key" else "Contact not added") },
        )
    }
}

/**
 * An in-screen camera-scan surface. The camera permission is requested only after the user
 * asks to scan. Once [onCode] fires the scanner is closed so the same code isn't fed
 * repeatedly.
 */
@Composable
fun CardScanner(onCode: (String) -> Unit, modifier: Modifier = Modifier) {
    // Saveable, so an open scanner stays open across configuration changes.
    var scanning by rememberSaveable { mutableStateOf(false) }
    val shape = RoundedCornerShape(RCRadius.card)
    // Both branches use a 280dp height so the panel keeps its size when scanning starts or stops.
    if (scanning) {
        // Inside the scanning branch, so the permission is asked for only after the user taps to
        // scan.
        val camera = rememberCameraPermission()
        CameraPermissionGate(camera.granted, camera.request, camera.deniedOnce) {
            QrScanner(
                onCode = {
                    scanning = false
                    onCode(it)
                },
                modifier = modifier.fillMaxWidth().height(280.dp).clip(shape),
            )
        }
    } else {
        // The idle panel: a 2dp accent border at the card radius with a button to start scanning.
        Box(
            modifier = modifier.fillMaxWidth().height(280.dp)
                .border(2.dp, RC.colors.accent, shape),
            contentAlignment = Alignment.Center,
        ) {
            TextButton(onClick = { scanning = true }) { Text(ContactCopy.openCamera) }
        }
    }
}

/** Shows the self card as a scannable QR with a copy action; shows nothing while [card] is null. */
@Composable
fun MyCodeContent(card: String?, onCopy: (String) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(RCSpace.lg), horizontalAlignment = Alignment.CenterHorizontally) {
        if (card != null) {
            CardCode(card, "Your QR code")
            Text("Share this code with your contact", color = RC.colors.textSecondary, modifier = Modifier.padding(horizontal = RCSpace.lg))
            TextButton(onClick = { onCopy(card) }) { Text("Copy card code") }
        }
    }
}
