/*
 * Draws the conversation row at a list index, passing one shared timestamp to every row and
 * opening the conversation by its contact id on click.
 */
package net.peltetec.client.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the i-th conversation row. */
internal class ConversationItemContent(
    private val items: List<Conversation>,
    private val now: Long,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws.
        val c = items[index]
        ConversationRow(conversation = c, now = now, onClick = { onOpen(c.contact.id) })
    }
}
