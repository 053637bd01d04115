/*
 * Shows the user's own card on a full-screen, scrollable view. rememberOwnCard starts at null and
 * fills in the payload once it has been read on the IO dispatcher, so MyCodeContent is first
 * called with null and again once the payload arrives. MyCodeScreen adds a title row whose DONE
 * button calls onDone, and passes the clipboard's copyPublic function for copying.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/** Loads the own card payload off the main thread; null until it is ready. */
@Composable
fun rememberOwnCard(graph: AppGraph): String? {
    var card by remember { mutableStateOf<String?>(null) }
    // Keyed on graph, so passing a different graph restarts the load, and leaving composition
    // cancels a read still in progress.
    LaunchedEffect(graph) {
        // The read runs on Dispatchers.IO; the assignment happens back in the effect's context and
        // triggers recomposition.
        card = withContext(Dispatchers.IO) { graph.ownCard.payload() }
    }
    return card
}

/**
 * Own QR full-screen sub-view — just your QR/card, larger than a list row.
 */
@Composable
fun MyCodeScreen(graph: AppGraph, onDone: () -> Unit) {
    val card = rememberOwnCard(graph)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(vertical = RCSpace.lg),
        verticalArrangement = Arrangement.spacedBy(RCSpace.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "My QR Code",
                color = RC.colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDone) {
                Text("DONE", color = RC.colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The method reference is bound to the clipboard instance that graph holds when this line
        // runs.
        MyCodeContent(card = card, onCopy = graph.clipboard::copyPublic)
    }
}
