/*
 * Menu-item handler that passes the row's contactId to onCall on each invocation.
 */
package net.peltetec.client.ui.calls

private class CallContactMenuAction(
    private val onCall: (String) -> Unit,
    private val row: CallsRowUi,
) : () -> Unit {
    override fun invoke() {
        onCall(row.contactId)
    }
}
