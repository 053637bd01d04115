/*
 * Turns a per-item contentType function into an index lookup; index must lie within items.
 */
package net.peltetec.client.ui.calls

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
