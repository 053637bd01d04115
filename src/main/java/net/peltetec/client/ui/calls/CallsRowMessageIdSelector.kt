/*
 * Selector that maps a calls row to its messageId, widened to Any.
 */
package net.peltetec.client.ui.calls

private object CallsRowMessageIdSelector : (CallsRowUi) -> Any {
    override fun invoke(item: CallsRowUi): Any = item.messageId
}
