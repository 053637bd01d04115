/*
 * Renders the calls history tab and feeds it live data. CallsTab combines the call-log and
 * contacts flows, drops calls whose contact id matches no contact, and maps the rest to CallsRowUi
 * rows. CallsScreen draws a header plus either an empty-state message or a keyed lazy list of
 * those rows. Call-back goes through a call gate that can set a refusal string, which CallsScreen
 * shows in a dialog until it is dismissed. Delete and clear-all are launched on the app scope, and
 * clear-all first needs a local confirmation.
 */
package net.peltetec.client.ui.calls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.combine
import net.peltetec.client.R
import net.peltetec.client.model.CallCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.chats.listTime
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

/**
 * Calls tab: rows arrive already resolved against contacts. Empty state when there is no
 * history.
 */
@Composable
fun CallsScreen(
    rows: List<CallsRowUi>,
    onCall: (String) -> Unit,
    onDelete: (String) -> Unit,
    onClearAll: () -> Unit,
    modifier: Modifier,
    refusal: String? = null,
    onDismissRefusal: () -> Unit = {},
) {
    // The clear-all dialog is shown while this is true, and every path out of the dialog sets it
    // back to false.
    var confirmClear by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Calls",
                modifier = Modifier.weight(1f),
                style = RCType.screenTitle,
                color = RC.colors.textPrimary,
            )
            // Clear-all is offered only when there is at least one row.
            if (rows.isNotEmpty()) {
                TextButton(
                    onClick = { confirmClear = true },
                    modifier = Modifier.testTag("calls.clearAll"),
                ) { Text(stringResource(R.string.calls_clear_all)) }
            }
        }
        if (rows.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No calls yet", color = RC.colors.textSecondary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                // Pad the list so its tail clears the tab bar.
                contentPadding =
                    PaddingValues(
                        bottom = net.peltetec.client.ui.LocalTabBarClearance.current,
                    ),
            ) {
                // Items are keyed by messageId, so rows must carry unique message ids or the lazy
                // list rejects them.
                val row = CallsRowItem(rows, { onCall(it.contactId) }, { onDelete(it.messageId) })
                items(rows.size, key = { rows[it].messageId }) { index -> row(this, index) }
            }
        }
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmClear = false; onClearAll() },
                    modifier = Modifier.testTag("calls.clearAll.confirm"),
                ) { Text(stringResource(R.string.calls_clear)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text(stringResource(R.string.calls_cancel))
                }
            },
            title = { Text(stringResource(R.string.calls_clear_confirm)) },
        )
    }

    // Explains why a call was refused.
    if (refusal != null) {
        net.peltetec.client.ui.call.CallRefusalDialog(refusal, onDismissRefusal)
    }
}

/**
 * Lifecycle host: observes the call log and contacts, resolves names, marks the log seen, wires
 * call-back to the call gate from a contact id, and delete-by-message-id.
 */
@Composable
fun CallsTab(graph: AppGraph, modifier: Modifier) {
    val gate = net.peltetec.client.ui.call.rememberCallGate(graph)
    val refusal = remember { mutableStateOf<String?>(null) }
    // Keying remember on graph means the combined flow is rebuilt only when graph changes.
    // collectAsState starts from an empty list, so the empty state shows until both flows have
    // emitted once, because combine waits for each source.
    val rowModels by remember(graph) {
        graph.callLog.observe().combine(graph.contacts.observeAll()) { calls, contacts ->
            val nameById = contacts.associate { it.id to it.displayName }
            // A call whose contactId is not among the contacts is dropped. For example, calls from
            // ids 1 and 2 with only contact 1 known give a single row.
            calls.mapNotNull { c ->
                val name = nameById[c.contactId] ?: return@mapNotNull null
                CallsRowUi(
                    messageId = c.messageId,
                    contactId = c.contactId,
                    name = name,
                    subtitle = CallCopy.rowText(c.entry),
                    missed = c.entry.isMissed,
                    time = listTime(c.atMs, System.currentTimeMillis()),
                )
            }
        }
    }.collectAsState(emptyList())

    // This runs once each time CallsTab enters the composition, so opening the tab marks the log
    // seen.
    LaunchedEffect(Unit) { graph.callLog.markSeen() }

    CallsScreen(
        rows = rowModels,
        onCall = { contactId -> gate.run(PlaceCallAction(graph, contactId, refusal)) },
        onDelete = { messageId -> deleteCall(graph.appScope, graph, messageId) },
        onClearAll = { clearAllCalls(graph.appScope, graph) },
        modifier = modifier,
        refusal = refusal.value,
        onDismissRefusal = { refusal.value = null },
    )
}
