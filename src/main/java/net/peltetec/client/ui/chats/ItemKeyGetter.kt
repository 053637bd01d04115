package net.peltetec.client.ui.chats

/** Key of the item at the given index. */
private class ItemKeyGetter(private val keyOf: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * i must be a valid index into items, otherwise this throws.
     */
    override fun invoke(i: Int): Any? = keyOf(items[i])
}
