/*
 * Shows the identities the request service reports as blocked and lets the user unblock any of
 * them. The screen collects the blocked flow into state and renders either an empty-state message
 * or a keyed lazy list. On each row, the visible button, its accessibility click action and a
 * row-level custom accessibility action all call the same private helper. That helper launches the
 * service's unblock call in the screen's coroutine scope and writes the returned message into
 * shared error state, which is shown above the list.
 */
package net.peltetec.client.ui.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.RequestCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

@Composable
fun BlockedScreen(graph: AppGraph) {
    // remember(graph) keeps one flow across recompositions and builds a new one only when graph
    // changes. Until the first emission, the empty initial list makes the screen show the "No one
    // is blocked." message.
    val blocked by remember(graph) { storeFlow { graph.requests.observeBlocked() } }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Plain remember, so a shown message survives recomposition but is dropped when this
    // composable leaves composition.
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Blocked",
            Modifier.padding(RCSpace.lg),
            color = RC.colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Appears only while error is non-null; a later unblock that returns null removes it.
        error?.let { Text(it, Modifier.padding(horizontal = RCSpace.lg, vertical = RCSpace.sm), color = RC.colors.danger, fontSize = 13.sp) }
        if (blocked.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No one is blocked.", color = RC.colors.textSecondary)
            }
        } else {
            LazyColumn {
                // Keying by identityKey keeps each row tied to its identity as entries disappear
                // after unblocking. Keys must be unique in a lazy list, so two entries with the
                // same identityKey would make it fail.
                items(blocked, key = { it.identityKey }) { entity ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .padding(horizontal = RCSpace.lg, vertical = 0.dp)
                            .semantics(mergeDescendants = true) {
                                // Merged semantics make the row a single accessibility node, and
                                // this label stands in for the monospace preview text inside it.
                                contentDescription = RequestCopy.blockedLabel(entity.identityKey)
                                // Gives screen-reader users an unblock action on the row itself,
                                // without moving focus to the button.
                                customActions = listOf(
                                    CustomAccessibilityAction("Unblock") {
                                        unblock(scope, graph, { error = it }, entity.identityKey)
                                        // Returning true reports the action as handled.
                                        true
                                    }
                                )
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(
                            ContactCard.preview(entity.identityKey),
                            Modifier.weight(1f),
                            color = RC.colors.textPrimary,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                        )
                        TextButton(
                            onClick = { unblock(scope, graph, { error = it }, entity.identityKey) },
                            modifier = Modifier.semantics(mergeDescendants = false) {
                                // Replaces the button's click label with an identity-specific
                                // hint; the action repeats the onClick call so both paths behave
                                // the same.
                                onClick(label = RequestCopy.unblockHint(entity.identityKey)) {
                                    unblock(scope, graph, { error = it }, entity.identityKey)
                                    true
                                }
                            },
                        ) {
                            Text("Unblock")
                        }
                    }
                }
            }
        }
    }
}

// Reports the service's result as the error to show (null clears it).
private fun unblock(
    scope: CoroutineScope,
    graph: AppGraph,
    onError: (String?) -> Unit,
    identity: String,
) {
    // The coroutine belongs to the screen's rememberCoroutineScope, so leaving the screen cancels
    // a pending call.
    scope.launch { onError(graph.requests.unblock(identity)) }
}
