/*
 * Holds a lazy-list item that shows an empty-state placeholder with the chats icon and a prompt to
 * add a contact.
 */
package net.peltetec.client.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import net.peltetec.client.ui.EmptyState
import net.peltetec.client.ui.RCIcon

/**
 * The LazyItemScope receiver means this runs only as item content inside a lazy list; the
 * "chats.empty" test tag lets UI tests find the placeholder.
 */
internal val lambda1: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        icon = RCIcon.Chats,
        title = "No conversations yet",
        message = "Add a contact to start one.",
        modifier = Modifier.testTag("chats.empty"),
    )
}
