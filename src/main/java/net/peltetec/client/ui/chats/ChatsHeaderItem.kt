/*
 * Builds the top item of the chats list: a screen title above a search field, stacked in a column
 * with a large gap between them and below. The search text lives in a MutableState passed in by
 * the caller, so edits made here are seen by any code holding that same state.
 */
package net.peltetec.client.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import net.peltetec.client.ui.ScreenHeader
import net.peltetec.client.ui.SearchField
import net.peltetec.client.ui.theme.RCSpace

/** The "Chats" screen header + search field at the top of the list. */
internal class ChatsHeaderItem(private val search: MutableState<String>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(bottom = RCSpace.lg),
            verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
        ) {
            ScreenHeader(title = "Chats")
            // Input longer than 64 characters is cut to its first 64; pasting 70 characters stores
            // only 64.
            SearchField(
                value = search.value,
                onValueChange = { search.value = it.take(64) },
                placeholder = "Search",
                clearLabel = "Clear search",
                tag = "chats.search",
            )
        }
    }
}
