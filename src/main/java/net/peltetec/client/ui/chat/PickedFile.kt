package net.peltetec.client.ui.chat

/**
 * One resolved picked file: display name, MIME type and bytes.
 * [wipe] zeroes the bytes, like [Pending.Captured].
 */
class PickedFile(
    val name: String,
    val mime: String,
    val data: ByteArray,
) {
    /**
     * Zeroes data in place; name and mime are left as they were.
     */
    fun wipe() = data.fill(0)
    override fun toString() = "PickedFile(redacted)"
}
