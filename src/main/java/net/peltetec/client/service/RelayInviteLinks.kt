package net.peltetec.client.service

/**
 * Which relays can have an invite link worth showing.
 *
 * A link is only offered for a relay whose saved pin is rooted in an entry.
 */
object RelayInviteLinks {
    /**
     * The pasteable invite, or null when the relay has no saved pin rooted in
     * an entry.
     *
     * [url] is the server unit as it stands on screen.
     */
    fun link(url: String, pins: RelayPinStore, format: (full: String, pin: String) -> String?): String? {
        val full = url.trim()
        // Empty or whitespace-only input gives no link.
        if (full.isEmpty()) return null
        val origin = pins.originOf(full) ?: return null
        // A saved pin not rooted in an entry gives no link.
        val pin = pins.saved(origin)?.takeIf { it.rootedInEntry } ?: return null
        // The link carries the trimmed address as typed, not its origin.
        return format(full, pin.pin)
    }

    /**
     * Whether this `wss://` relay has a saved pin that is not rooted in an
     * entry, and so needs its identity confirmed.
     */
    fun needsConfirmedIdentity(url: String, pins: RelayPinStore): Boolean {
        val origin = pins.originOf(url.trim()) ?: return false
        if (!origin.startsWith("wss://")) return false
        val pin = pins.saved(origin) ?: return false
        return !pin.rootedInEntry
    }
}
