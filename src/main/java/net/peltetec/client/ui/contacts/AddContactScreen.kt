/*
 * Builds the add-contact screen, where a contact card arrives from the QR scanner or from pasted
 * JSON and both paths go to the same flow object. That flow holds the filled card, the editable
 * name, the busy flag and the error texts shown here. A successful fill from either tab leads to
 * the paste tab, the only place the name and key fields are drawn, and Save there calls the flow's
 * submit. Cancel calls onDone directly, and the flow is handed its own adapted callback.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.CardSource
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

@Composable
fun AddContactScreen(
    graph: AppGraph,
    onDone: () -> Unit
) {
    // Adapts onDone to the flow's one-argument callback and drops the saved name. Keying remember
    // on onDone keeps the same lambda across recompositions until the caller passes a new onDone.
    val onFilled = remember(onDone) { { _: String? -> onDone() } }
    // The flow owns all contact state. The locals below are reads taken on each recomposition, and
    // changes are written to flow rather than to them.
    val flow = rememberAddContactFlow(graph, onFilled)
    var tab by rememberSaveable { mutableIntStateOf(0) }   // 0 = scan, 1 = paste
    // Unlike the tab, the pasted text uses remember rather than rememberSaveable, so it survives
    // recomposition but not recreation of the activity.
    var json by remember { mutableStateOf("") }
    var name = flow.name
    var busy = flow.busy
    var err = flow.error
    var scanErr = flow.scanError
    var parseErr = flow.parseError
    var confirmed = flow.filled

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(RCSpace.lg),
        verticalArrangement = Arrangement.spacedBy(RCSpace.md),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onDone, content = {
                Text(
                    "Cancel",
                    color = RC.colors.textSecondary
                )
            })
            Spacer(Modifier.weight(1f))
            // Save is enabled only when nothing is busy, a card is filled and the name has
            // non-whitespace text. The label colour ignores busy, so it stays accent while a
            // submit runs.
            TextButton(
                enabled = !busy && confirmed != null && name.isNotBlank(),
                onClick = { flow.submit() },
            ) { Text("Save", color = if (confirmed != null && name.isNotBlank()) RC.colors.accent else RC.colors.textTertiary) }
        }
        Text(
            "Add Contact",
            color = RC.colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold
        )

        TabRow(selectedTabIndex = tab, containerColor = RC.colors.surface, contentColor = RC.colors.accent) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Scan QR") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Paste JSON") })
        }

        if (tab == 0) {
            // A payload that fill accepts switches to tab 1, because the name and key fields exist
            // only in that branch. A rejected payload leaves the scanner showing.
            CardScanner({ payload ->
                if (flow.fill(payload, CardSource.SCAN, "Invalid QR code format")) {
                    tab = 1
                }
            })
            scanErr?.let { Text(it, color = RC.colors.danger) }
        } else {
            Text("Paste JSON", color = RC.colors.textSecondary)
            // Each change keeps only the first 8192 characters, so a longer paste is cut short
            // silently instead of being refused.
            OutlinedTextField(
                value = json,
                onValueChange = { json = it.take(8192) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 96.dp),
                label = { Text("Contact code") },
                textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace),
                minLines = 3,
                maxLines = 6,
            )
            if (json.isNotEmpty()) {
                // Clearing json after a successful fill also hides this button, since it appears
                // only while json is non-empty. Rejected text stays in the field for correction.
                TextButton(onClick = {
                    if (flow.fill(json, CardSource.PASTE, "Could not parse contact data. Please check the pasted code.")) {
                        json = ""
                    }
                }, content = { Text("Parse JSON") })
            }
            parseErr?.let { Text(it, color = RC.colors.danger) }
            Text("Paste the copied contact code here, or fill in the fields below manually.", color = RC.colors.textSecondary)

            // This block appears only once the flow holds a filled card. Name edits go straight to
            // flow.name, capped at 256 characters, and both keys are shown as the card holds them.
            confirmed?.let { filled ->
                Text("Contact Details", color = RC.colors.textSecondary)
                OutlinedTextField(
                    value = name,
                    onValueChange = { flow.name = it.take(256) },
                    label = { Text("Display name") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                KeyField("Identity Public Key", filled.identityKey)
                KeyField("Agreement Public Key", filled.agreementKey)
            }

            // err is drawn only in the paste branch, so it cannot be seen while the scanner tab is
            // selected.
            err?.let { Text(it, color = RC.colors.danger) }
        }
    }
    // Composed outside the Column, so it is present on both tabs and unaffected by the scroll.
    AddContactDialogs(flow)
}

/**
 * Shows one key in a monospace field. readOnly with an empty onValueChange means the field only
 * ever displays the key passed in.
 */
@Composable
private fun KeyField(label: String, key: String) {
    OutlinedTextField(
        value = key,
        onValueChange = {},
        readOnly = true,
        label = { Text(label) },
        modifier = Modifier.fillMaxWidth(),
        textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace),
    )
}
