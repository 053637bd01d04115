/*
 * Delete handler that first sets the menu state to false, then passes the row's messageId to
 * onDelete.
 */
package net.peltetec.client.ui.calls

import androidx.compose.runtime.MutableState

internal class DeleteMessageAction(
    private val onDelete: (String) -> Unit,
    private val row: CallsRowUi,
    private val menuState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuState.value = false
        onDelete(row.messageId)
    }
}
