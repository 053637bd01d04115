/*
 * Renders one call-history row inside a lazy list. The class is built once with the whole list and
 * two callbacks, then invoked per index. Each invocation looks up its row, keeps its own menu-open
 * flag, and lays out the avatar, name, subtitle, time and a call-back button. Tapping the row or
 * the phone button both go to onCall. A long press only opens the menu, whose Delete entry closes
 * the menu before passing the row to onDelete.
 */
package net.peltetec.client.ui.calls

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace
import net.peltetec.client.ui.theme.RCType

// One row of the Calls list: tap calls back, long-press opens a delete menu.
internal class CallsRowItem(
    private val items: List<CallsRowUi>,
    private val onCall: (CallsRowUi) -> Unit,
    private val onDelete: (CallsRowUi) -> Unit,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; List.get throws for an out-of-range index, so the
        // caller's item count has to match this list.
        val call = items[index]
        // The remembered flag is tied to this row's place in the composition, so each row has its
        // own menu state, and it starts closed.
        var menuExpanded by remember { mutableStateOf(false) }
        // The Box holds both the Row and the DropdownMenu, so the menu opens anchored at the row's
        // top-start corner.
        Box(
            modifier = Modifier.testTag("calls.row"),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Per-row tag (calls.row.<id>) so a specific call can be
                    // addressed without index enumeration.
                    .testTag("calls.row." + call.messageId)
                    .combinedClickable(
                        onClick = { onCall(call) },
                        onLongClick = { menuExpanded = true },
                    )
                    .padding(horizontal = RCSpace.lg, vertical = RCSpace.sm),
                horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarView(name = call.name, size = 44.dp)
                // weight(1f) gives this column whatever width remains after the avatar, time and
                // button, so long text is cut to one line instead of pushing those items out.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    // Missed calls show the name in the danger colour; all other calls use the
                    // primary text colour.
                    Text(
                        text = call.name,
                        style = RCType.rowTitle,
                        color = if (call.missed) RC.colors.danger else RC.colors.textPrimary,
                        maxLines = 1,
                    )
                    Text(
                        text = call.subtitle,
                        style = RCType.rowSubtitle,
                        color = RC.colors.textSecondary,
                        maxLines = 1,
                    )
                }
                Text(
                    text = call.time,
                    style = RCType.timestamp,
                    color = RC.colors.textTertiary,
                )
                // This button repeats the row's tap action, with its own tag built from the same
                // messageId.
                IconButton(
                    onClick = { onCall(call) },
                    modifier = Modifier
                        .testTag("calls.callBack.${call.messageId}")
                        .semantics { contentDescription = "Call back" },
                ) {
                    // The icon carries no description because the button's semantics already
                    // supply "Call back".
                    Icon(
                        imageVector = Icons.Default.Phone,
                        contentDescription = null,
                        tint = RC.colors.accent,
                    )
                }
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // The flag is cleared first, so the menu is already closing when the row is handed
                // to onDelete.
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = {
                        menuExpanded = false
                        onDelete(call)
                    },
                )
            }
        }
    }
}
