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

import net.peltetec.client.model.ContactCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.ContactAdding
import net.peltetec.client.ui.qr.CameraPermissionGate
import net.peltetec.client.ui.qr.CardCode
import net.peltetec.client.ui.qr.QrScanner
import net.peltetec.client.ui.qr.rememberCameraPermission
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * Remembers an [AddContactFlow] for [graph]. The graph's requests are resolved lazily, and
 * [onFinished] always calls the latest callback passed in.
 */
@Composable
fun rememberAddContactFlow(graph: AppGraph, onFinished: (String) -> Unit): AddContactFlow {
    // Work launched by the flow runs in this composition's scope and is cancelled when the
    // composable leaves composition.
    val scope = rememberCoroutineScope()
    // The flow is remembered only per graph, so it reads the callback through this state to reach
    // the newest `onFinished` without being rebuilt.
    val latestOnFinished by rememberUpdatedState(onFinished)
    // A new graph builds a new flow, so any pending card or warning held by the old one is
    // dropped.
    return remember(graph) {
        // The cast sits inside a lambda, so `graph.requests` is read and cast each time the flow
        // asks for it, not once when the flow is built.
        AddContactFlow({ graph.requests as ContactAdding }, scope) { latestOnFinished(it) }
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
            text = { Text(ContactCopy.IDENTITY_WARNING) },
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
            title = { Text("Contact added") },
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
            TextButton(onClick = { scanning = true }) { Text(ContactCopy.SCAN_WITH_CAMERA) }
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
