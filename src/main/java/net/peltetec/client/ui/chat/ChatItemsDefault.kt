package net.peltetec.client.ui.chat

/** Default item content type: none. */
public object ChatItemsDefault : (Any?) -> Nothing? {

    /**
     * Returning null for every item gives all items the same content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
