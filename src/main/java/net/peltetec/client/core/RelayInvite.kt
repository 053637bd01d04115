package net.peltetec.client.core

/**
 * A relay invite: the relay URL and its pin.
 *
 * Privacy-sensitive: `toString` is redacted so the pin never reaches a log.
 */
data class RelayInvite(val url: String, val pin: String) {
    /**
     * Replaces the generated toString, which would print both url and pin.
     */
    override fun toString(): String = "RelayInvite(redacted)"
}
