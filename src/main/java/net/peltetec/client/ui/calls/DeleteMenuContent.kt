/*
 * Dropdown menu body with a single "Delete" item, whose click runs DeleteMessageAction to close
 * the menu through the shared state and pass the row's messageId to onDelete.
 */
package net.peltetec.client.ui.calls

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class DeleteMenuContent(
    private val menuState: MutableState<Boolean>,
    private val onDelete: (String) -> Unit,
    private val row: CallsRowUi,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Copies the fields into locals so they can serve as remember keys.
        val menuState = this@DeleteMenuContent.menuState
        val onDelete = this@DeleteMenuContent.onDelete
        val row = this@DeleteMenuContent.row
        // The handler is reused across recompositions and rebuilt only when one of the three keys
        // changes.
        val onClick = remember(menuState, onDelete, row) {
            DeleteMessageAction(onDelete, row, menuState)
        }
        DropdownMenuItem(
            text = {
                Text("Delete")
            },
            onClick = onClick,
        )
    }
}
