/*
 * Onboarding step that lets the user either show their own contact card as a code or scan someone
 * else's, or skip the step. A saved tab index picks which of the two panels is composed. Scanned
 * values go to an add-contact flow. That flow reports a new contact's label back through a
 * callback, which sets `added`. A non-null `added` raises a confirmation dialog, and only its OK
 * button ends the step by calling `complete`.
 */
package net.peltetec.client.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import net.peltetec.client.model.ContactCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.CardSource
import net.peltetec.client.ui.contacts.AddContactDialogs
import net.peltetec.client.ui.contacts.MyCodeContent
import net.peltetec.client.ui.contacts.rememberAddContactFlow
import net.peltetec.client.ui.contacts.CardScanner
import net.peltetec.client.ui.contacts.rememberOwnCard
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * Optional onboarding exchange: show your own code or scan someone else's. A newly added contact
 * is announced, then `complete()` is called. The user can also skip this step.
 */
@Composable
fun QrExchangeStep(graph: AppGraph, complete: () -> Unit) {
    // Index 0 is "My code" and 1 is "Scan QR code"; rememberSaveable keeps the choice across
    // configuration changes.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Holds the label of the contact just added, and a non-null value shows the dialog below;
    // plain remember does not survive recreation.
    var added by remember { mutableStateOf<String?>(null) }
    // A null label leaves `added` unchanged, so no confirmation appears.
    val flow = rememberAddContactFlow(graph) { label -> if (label != null) added = label }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(RCSpace.xl), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Add a Contact", color = RC.colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth())
        TabRow(selectedTabIndex = tab, containerColor = RC.colors.surface, contentColor = RC.colors.accent) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("My code", modifier = Modifier.padding(RCSpace.md)) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Scan QR code", modifier = Modifier.padding(RCSpace.md)) })
        }
        // Only the selected panel is composed, so `rememberOwnCard` runs only while the "My code"
        // tab is showing.
        if (tab == 0) {
            val card = rememberOwnCard(graph)
            MyCodeContent(card, graph.clipboard::copyPublic)
        } else {
            // Each scan result is offered with the SCAN source, and any resulting error text
            // appears just below.
            CardScanner({ flow.offer(it, CardSource.SCAN, "Invalid QR code format") })
            flow.error?.let { Text(it, color = RC.colors.danger) }
        }
        // Skipping is blocked while the flow is busy.
        TextButton(onClick = complete, enabled = !flow.busy) { Text("I'll do this later") }
    }
    AddContactDialogs(flow)
    added?.let {
        // Dismissal is ignored, so OK is the only exit; it clears `added` before calling
        // `complete`.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton(onClick = { added = null; complete() }) { Text("OK") } },
            title = { Text("Contact added") },
            text = { Text(ContactCopy.addedMessage(it)) },
        )
    }
}
