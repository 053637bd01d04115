/*
 * Shows the stored contacts as a searchable, swipeable list. Contacts from the store are sorted
 * case-insensitively by display name and filtered by the search text. Each contact becomes a row
 * under a header and a search field. Tapping a row passes the contact id to onChat, and the add
 * button in the top bar only calls onAdd. Swiping a row from end to start runs the deletion
 * through SwipeToDelete, which puts the row back if the deletion returns false.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.ContactCopy
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.CircleIconButton
import net.peltetec.client.ui.EmptyState
import net.peltetec.client.ui.RCIcon
import net.peltetec.client.ui.ScreenHeader
import net.peltetec.client.ui.ScreenTopBar
import net.peltetec.client.ui.SearchField
import net.peltetec.client.ui.LocalTabBarClearance
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

@Composable
fun ContactsScreen(
    graph: AppGraph,
    modifier: Modifier,
    onAdd: () -> Unit,
    onChat: (String) -> Unit,
) {
    // The flow is rebuilt only when graph changes. It starts as an empty list, so the empty state
    // can show briefly before the first emission arrives.
    val all by remember(graph) { storeFlow { graph.contacts.observeAll() } }.collectAsState(emptyList())
    // rememberSaveable keeps the typed search across configuration changes, unlike a plain
    // remember.
    var search by rememberSaveable { mutableStateOf("") }

    // Sorting is keyed on all, so typing in the search field does not re-sort the list. Example:
    // "bob", "Alice", "carol" sorts to Alice, bob, carol.
    val contacts =
        remember(all) { all.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName }) }
    // Filtering is a case-insensitive substring match that is redone on every recomposition.
    // Example: the search "al" keeps "Alice" and "Sal" and drops "bob".
    val filtered =
        if (search.isEmpty()) {
            contacts
        } else {
            contacts.filter {
                it.displayName.contains(
                    search,
                    ignoreCase = true,
                )
            }
        }
    val tabBarClearance = LocalTabBarClearance.current

    Column(modifier = modifier.fillMaxSize()) {
        ScreenTopBar {
            CircleIconButton(
                RCIcon.Add,
                "Add Contact",
                "contacts.add",
                onClick = onAdd,
                glyph = 24.dp,
            )
        }
        // weight(1f) gives the list the height left below the top bar. The bottom padding lets the
        // last row scroll clear of the tab bar.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = tabBarClearance),
        ) {
            item(key = "header") {
                Column(
                    verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
                    modifier = Modifier.padding(bottom = RCSpace.lg),
                ) {
                    ScreenHeader("Contacts")
                    // The change callback keeps only the first 64 characters, so longer pasted
                    // text is cut short.
                    SearchField(
                        search,
                        { search = it.take(64) },
                        "Search",
                        "Clear search",
                        tag = "contacts.search",
                    )
                }
            }
            // This checks all, not filtered, so a search that matches nothing shows only the
            // header, not the empty message.
            if (all.isEmpty()) {
                item(key = "empty") {
                    EmptyState(
                        RCIcon.Contacts,
                        ContactCopy.emptyTitle,
                        ContactCopy.emptyMessage,
                    )
                }
            }
            // Keying rows by id keeps each row's swipe state with its contact when the list is
            // re-sorted or filtered. The deletion runs as async on graph.appScope and is then
            // awaited, so it keeps running even if this composition's scope is cancelled
            // mid-swipe.
            items(filtered, key = { it.id }) { c ->
                SwipeToDelete(onDelete = {
                    graph.appScope.async { graph.contactDeletion.delete(c.id) }.await()
                }) {
                    ListItem(
                        headlineContent = {
                            Text(
                                c.displayName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        },
                        supportingContent = {
                            Text(
                                ContactCard.preview(c.identityKey),
                                fontFamily = FontFamily.Monospace,
                                maxLines = 1,
                            )
                        },
                        leadingContent = { AvatarView(c.displayName, 44.dp) },
                        modifier = Modifier.clickable { onChat(c.id) },
                        colors =
                            ListItemDefaults.colors(
                                containerColor = RC.colors.surface,
                                headlineColor = RC.colors.textPrimary,
                                supportingColor = RC.colors.textSecondary,
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Accepts only an end-to-start dismiss and approves it at once, so the row animates away before
 * onDelete finishes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeToDelete(
    onDelete: suspend () -> Boolean,
    content: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Lets the confirm callback reach the dismiss state to reset it when deletion fails.
    val stateRef = remember { arrayOfNulls<SwipeToDismissBoxState>(1) }
    // The dismiss state captures its confirm lambda only once, so this lets that lambda call the
    // latest onDelete.
    val currentDelete by rememberUpdatedState(onDelete)
    val state =
        rememberSwipeToDismissBoxState(confirmValueChange = { value ->
            if (value != SwipeToDismissBoxValue.EndToStart) return@rememberSwipeToDismissBoxState false
            scope.launch {
                // On success the contact drops out of the observed list and the row disappears. On
                // false, the row is reset to its resting position.
                val removed = currentDelete()
                if (!removed) stateRef[0]?.reset()
            }
            true
        })
    // The state is assigned after it is created because its own confirm lambda cannot refer to it
    // while it is being built.
    stateRef[0] = state
    // Start-to-end swipes are turned off, matching the confirm rule. The tinted "Delete"
    // background is aligned to the end edge, which the swipe uncovers.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End,
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(RC.colors.danger.copy(alpha = 0.35f))
                        .padding(horizontal = RCSpace.lg),
            ) { Text("Delete", style = RCType.caption, color = RC.colors.danger) }
        },
        content = { content() },
    )
}
