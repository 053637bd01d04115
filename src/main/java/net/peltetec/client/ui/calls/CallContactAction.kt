/*
 * Click handler that passes the row's contactId to onCall each time it is invoked.
 */
package net.peltetec.client.ui.calls

private class CallContactAction(
    private val onCall: (String) -> Unit,
    private val row: CallsRowUi,
) : () -> Unit {
    override fun invoke() {
        onCall(row.contactId)
    }
}
