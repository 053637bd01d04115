package net.peltetec.client.model.db

/** A disappearing message whose expiry time has passed. */
class ExpiredRow(
    val id: String,
    val contactId: String,
    val isFromMe: Boolean,
    val kind: Int,
    val sealedRemoteId: ByteArray?,
) {
    /**
     * Fixed text, so no id or sealed bytes are printed wherever a row is logged.
     */
    override fun toString(): String = "ExpiredRow(redacted)"
}
