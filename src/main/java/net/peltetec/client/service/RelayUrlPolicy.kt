package net.peltetec.client.service

import java.util.Locale

/**
 * Relay URL transport policy. wss:// is always accepted; plaintext ws:// is
 * accepted in any non-release build, and in a release build only for loopback
 * hosts (127.0.0.1, ::1, localhost).
 */
class RelayUrlPolicy(
    /** Canonical pinnable ORIGIN, or null: the SAME contract as
        [RelayPinStore.originOf]. */
    private val origin: (String) -> String?,
    private val release: Boolean,
) {
    /**
     * Whether [url] may be dialed. Decided on the canonical origin; a URL
     * without an origin is refused.
     */
    fun allows(url: String): Boolean {
        val o = origin(url.trim()) ?: return false
        return when {
            o.startsWith("wss://") -> true
            !o.startsWith("ws://") -> false
            !release -> true
            else -> {
                val hostPort = o.removePrefix("ws://")
                // The last colon separates the port, so "[::1]:8080" yields "[::1]" before the
                // brackets are trimmed; an origin without a port is refused.
                val i = hostPort.lastIndexOf(':')
                if (i < 0) {
                    false
                } else {
                    val host = hostPort.substring(0, i).trim('[', ']')
                    host in setOf("127.0.0.1", "::1", "localhost")
                }
            }
        }
    }

    /** The refusal message for a disallowed ws:// URL, or null when the URL is fine. */
    fun refusalMessage(url: String): String? =
        if (url.trim().lowercase(Locale.ROOT).startsWith("ws://") && !allows(url))
            REFUSAL
        else null

    companion object {
        const val REFUSAL = "pelteTec only connects to servers over wss://."
    }
}
