/*
 * Shows the pending contact requests from the app's request store as a tappable list and reports a
 * tap by the request's local id. RequestsScreen turns the store observation, wrapped by storeFlow,
 * into Compose state and passes each entry to RequestRow. Each row shows a fixed headline, how
 * long ago the request arrived, a monospace identity preview and an optional one-line intro.
 * relativeTime formats that age against the current clock.
 */
package net.peltetec.client.ui.requests

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.IntroText
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.PendingRequest
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

@Composable
fun RequestsScreen(graph: AppGraph, onOpen: (Long) -> Unit) {
    // remember keyed on graph builds the flow once per graph, so recomposition does not create a
    // new flow and restart collection.
    val flow = remember(graph) { storeFlow { graph.requests.observe() } }
    // Until the flow's first emission the list is empty, so the screen shows only its title.
    val requests by flow.collectAsState(emptyList())
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Requests",
            color = RC.colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(RCSpace.lg),
        )
        LazyColumn {
            // localId keys keep each row's identity and state across list updates, and they must
            // be unique within the list.
            items(requests, key = { it.localId }) { req ->
                RequestRow(req, onClick = { onOpen(req.localId) })
            }
        }
    }
}

@Composable
private fun RequestRow(request: PendingRequest, onClick: () -> Unit) {
    // The intro is reduced to its first line and passed through UntrustedText.stripped. A missing
    // intro, or one that is empty after stripping, becomes null so no blank line is drawn.
    val intro = request.introText
        ?.let { UntrustedText.stripped(IntroText.firstLine(it)) }
        ?.takeIf { it.isNotEmpty() }
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(
            containerColor = RC.colors.surface,
            headlineColor = RC.colors.textPrimary,
            supportingColor = RC.colors.textSecondary,
        ),
        headlineContent = {
            Row(modifier = Modifier.fillMaxWidth()) {
                // weight(1f) takes the spare width, which pushes the time text to the row's end.
                Text("Someone new", modifier = Modifier.weight(1f))
                Text(
                    relativeTime(request.receivedAt, System.currentTimeMillis()),
                    color = RC.colors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        },
        supportingContent = {
            Column {
                Text(
                    ContactCard.preview(request.identity),
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    modifier = Modifier.semantics {
                        contentDescription = "Unknown contact request from ${ContactCard.preview(request.identity)}"
                    },
                )
                if (intro != null) {
                    Text(intro, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        },
    )
}

/**
 * abs treats a receive time in the future the same as one in the past. For example, with thenMs 0,
 * a nowMs of 30_000 gives "now", and 150_000 gives a DateUtils phrase.
 */
fun relativeTime(thenMs: Long, nowMs: Long): String {
    val delta = abs(nowMs - thenMs)
    return if (delta < 60_000L) {
        "now"
    } else {
        // A minimum resolution of 60_000 ms keeps seconds out of the phrase.
        DateUtils.getRelativeTimeSpanString(thenMs, nowMs, 60_000L).toString()
    }
}
