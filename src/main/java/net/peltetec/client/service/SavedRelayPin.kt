package net.peltetec.client.service

data class SavedRelayPin(
    val pin: String,
    /** The pin's version; may be `null`. */
    val version: Long?,
    /** Source of [pin]. */
    val source: String,
    val rootedInEntry: Boolean,
) {
    /**
     * Redacted so logging never prints the pin or any other field.
     */
    override fun toString(): String = "SavedRelayPin(redacted)"
}
