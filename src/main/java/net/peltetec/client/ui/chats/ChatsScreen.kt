/*
 * Builds the Chats tab from three store flows (contacts, conversation summaries and unread
 * counts), combined once per graph into Conversation values sorted newest first. On each
 * recomposition it filters that list by the saved search text and derives the warning line from
 * the connection state and problem. It then fills a LazyColumn with keyed items: the header, the
 * optional warning, relay problem and requests rows, an empty placeholder and one row per
 * conversation. ConversationRow draws each conversation, using preview for the message line and
 * listTime for the time.
 */
package net.peltetec.client.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.combine
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.model.CallCopy
import net.peltetec.client.model.CallEntry
import net.peltetec.client.model.ChatCopy
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.RequestCopy
import net.peltetec.client.model.UntrustedText
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.CircleIconButton
import net.peltetec.client.ui.LocalTabBarClearance
import net.peltetec.client.ui.RCIcon
import net.peltetec.client.ui.RCIconView
import net.peltetec.client.ui.RowChevron
import net.peltetec.client.ui.ScreenTopBar
import net.peltetec.client.ui.chat.bubbleTime
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Chats tab: every contact as a conversation, newest first, under the header and search; above
 * them the connection warning, a relay identity problem and the requests row.
 */
@Composable
fun ChatsScreen(
    graph: AppGraph,
    modifier: Modifier,
    onOpenChat: (String) -> Unit,
    onOpenRequests: () -> Unit,
    onConnectionSettings: () -> Unit,
    onNewChat: () -> Unit,
) {
    // One combined flow per graph, so recomposition does not restart the store subscriptions.
    val all by remember(graph) {
        // combine emits only after all three store flows have each emitted once; until then the
        // list shown is the empty initial value.
        combine(
            storeFlow { graph.contacts.observeAll() },
            storeFlow { graph.messages.observeConversations() },
            storeFlow { graph.messages.observeUnread() },
        ) { contacts, summaries, unread ->
            val latest = summaries.associateBy { it.contactId }
            // Contacts drive the list: a summary with no matching contact is dropped, and a
            // contact with no messages still gets a row.
            contacts.map { c ->
                val s = latest[c.id]
                // The sort time falls back from the latest message to lastMessageAt to addedAt, so
                // a contact never messaged sorts by when it was added. The unread count defaults
                // to 0.
                Conversation(c, s?.latest, s?.latestTimestampMs ?: c.lastMessageAt ?: c.addedAt, unread[c.id] ?: 0)
            }.sortedByDescending { it.timestampMs }
        }
    }.collectAsState(emptyList())
    // Kept as State and handed as State to RequestsItem.
    val requests = remember(graph) { storeFlow { graph.requests.observe() } }.collectAsState(emptyList())
    val problem by graph.connection.problem.collectAsState()
    val state by graph.connection.state.collectAsState()
    // rememberSaveable keeps the query across configuration changes.
    val search = rememberSaveable { mutableStateOf("") }

    val query = search.value
    // A case-insensitive substring match on the display name only; an empty query skips filtering.
    val shown = if (query.isEmpty()) all else all.filter { it.contact.displayName.contains(query, ignoreCase = true) }
    // A relay problem has its own row, so the connection line is left out while one is shown.
    val warning = when {
        problem != null -> null
        // CONNECTING and RECONNECTING show the connecting line, CONNECTED shows none, and every
        // other state shows offline.
        state == ConnectionState.CONNECTING || state == ConnectionState.RECONNECTING -> ChatCopy.connecting
        state == ConnectionState.CONNECTED -> null
        else -> ChatCopy.offline
    }
    // Every row shares one reading of the clock.
    val now = System.currentTimeMillis()

    Column(modifier = modifier.fillMaxSize()) {
        ScreenTopBar {
            CircleIconButton(RCIcon.Compose, ChatCopy.newChat, "chats.newChat", onClick = onNewChat)
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = LocalTabBarClearance.current),
        ) {
            // Fixed keys keep each item's identity as the optional rows above the conversations
            // come and go.
            item(key = "header") { with(ChatsHeaderItem(search)) { invoke() } }
            warning?.let { line -> item(key = "warning") { with(WarningLineItem(line)) { invoke() } } }
            problem?.let { p ->
                item(key = "problem") { with(RelayProblemItem(p, onConnectionSettings)) { invoke() } }
            }
            if (requests.value.isNotEmpty()) {
                item(key = "requests") { with(RequestsItem(onOpenRequests, requests)) { invoke() } }
            }
            // Checks the unfiltered list, so a search with no match shows no message.
            if (all.isEmpty()) item(key = "empty", content = lambda1)
            // One content object for all rows, holding the filtered list, now and onOpenChat.
            val rows = ConversationItemContent(shown, now, onOpenChat)
            // Keyed by contact id, so a row keeps its identity when a new message re-sorts the
            // list.
            items(shown.size, key = { shown[it].contact.id }) { i -> with(rows) { invoke(i) } }
        }
    }
}

/** Avatar, name and latest message, with its time and the unread count or the muted mark. */
@Composable
internal fun ConversationRow(conversation: Conversation, now: Long, onClick: () -> Unit) {
    val c = conversation.contact
    // The whole row is the click target, tagged with the contact id for tests.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("chats.row.${c.id}")
            .padding(horizontal = RCSpace.lg, vertical = RCSpace.sm),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarView(c.displayName, 52.dp)
        Column(Modifier.weight(1f)) {
            Text(
                c.displayName,
                style = RCType.rowTitle,
                color = RC.colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A contact with no messages shows only its name.
            conversation.latest?.let {
                Text(
                    preview(it),
                    style = RCType.rowSubtitle,
                    color = RC.colors.textSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(RCSpace.xs)) {
            // The time shows only with a latest message, although timestampMs is always set
            // through its fallback.
            if (conversation.latest != null) {
                Text(listTime(conversation.timestampMs, now), style = RCType.timestamp, color = RC.colors.textTertiary)
            }
            // A muted chat hides its count and shows the mark instead.
            if (c.isMuted) {
                RCIconView(RCIcon.Mute, 16.dp, RC.colors.textTertiary, Modifier.semantics(properties = MutedDescription))
            } else if (conversation.unread > 0) {
                Box(
                    Modifier
                        .background(RC.colors.accent, CircleShape)
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                        .semantics { contentDescription = ChatCopy.unread(conversation.unread) },
                ) {
                    // The count is printed in full, with no cap.
                    Text("${conversation.unread}", style = RCType.caption, color = RC.colors.textOnAccent)
                }
            }
        }
    }
}

/** The latest message in one line: its text, or only the kind of attachment. */
private fun preview(m: ChatMessage): String {
    // Attachments read as their kind only; their contents never reach the list.
    val body = when (m.kind) {
        MessageKind.PHOTO -> ChatCopy.photoPreview
        MessageKind.VOICE -> ChatCopy.voicePreview
        MessageKind.FILE, MessageKind.BLOCKED_FILE -> ChatCopy.filePreview
        // A call entry is parsed from the body; if it does not parse, the generic call label is
        // used.
        MessageKind.CALL -> CallEntry.fromBody(m.text)?.let(CallCopy::entryText) ?: CallCopy.call
        else -> UntrustedText.messageBody(m.text).lineSequence().first()
    }
    // Own messages get the you-prefix unless their kind is a system line.
    return if (m.isFromMe && !m.kind.isSystemLine) ChatCopy.youPrefix(body) else body
}

/** The relay identity problem, leading to the connection settings. */
@Composable
internal fun RelayProblemRow(title: String, onConnectionSettings: () -> Unit) {
    // The whole row opens the connection settings, and the warning colour sets it apart from
    // ordinary rows.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onConnectionSettings)
            .testTag("chats.relayProblem")
            .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RCIconView(RCIcon.Server, 24.dp, RC.colors.warning)
        Text(title, Modifier.weight(1f), style = RCType.rowTitle, color = RC.colors.warning)
        RowChevron()
    }
}

/** "Requests" with the number waiting. */
@Composable
internal fun RequestsRow(requestCount: Int, onClick: () -> Unit) {
    // Same layout as RelayProblemRow, with the count placed before the chevron.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("chats.requests")
            .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
        horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RCIconView(RCIcon.Message, 24.dp, RC.colors.accent)
        Text(RequestCopy.requestsRow, Modifier.weight(1f), style = RCType.rowTitle, color = RC.colors.textPrimary)
        Text("$requestCount", style = RCType.rowSubtitle, color = RC.colors.textSecondary)
        RowChevron()
    }
}

/**
 * A list row's time: "14:05" today, "Yesterday", else the date ("Jan 4", with the year when it
 * is another year's). Locale.US keeps ASCII digits, as [bubbleTime] does.
 */
fun listTime(atMs: Long, nowMs: Long): String {
    // Both instants are read in the system zone, so today and yesterday follow the device's local
    // calendar.
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(atMs).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    return when {
        // Any time on today's date, even a later one, reads as a clock time.
        day == today -> bubbleTime(atMs)
        day == today.minusDays(1) -> ChatCopy.yesterday
        // Within the current year the year is left out. A message from any earlier year shows it,
        // even one only a few days old across the turn of the year.
        day.year == today.year -> DateTimeFormatter.ofPattern("MMM d", Locale.US).format(day)
        else -> DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US).format(day)
    }
}
