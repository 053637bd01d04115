package net.peltetec.client.service

/**
 * A payload prepared for the user to save to, or share through, another application.
 *
 * It is held only in memory and has a redacted [toString]. [wipe] zeroes the buffer.
 */
class SavePayload(val data: ByteArray, val name: String, val mime: String) {
    /** Zero the buffer. Best-effort; other copies may exist. */
    fun wipe() = data.fill(0)

    /**
     * Redacted so logging the payload never prints its bytes, name or MIME type.
     */
    override fun toString(): String = "SavePayload(redacted)"
}
