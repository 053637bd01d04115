package net.peltetec.client.service

object RelayHost {
    /**
     * @param origin "protocol://host[:port]"; the scheme's default port (443 for wss/https,
     *   80 otherwise) is dropped.
     * @return "host[:port]", or null when [origin] carries no scheme.
     */
    fun display(origin: String?): String? {
        val (scheme, host) = split(origin) ?: return null
        val port = if (scheme == "wss" || scheme == "https") ":443" else ":80"
        return if (host.endsWith(port)) host.dropLast(port.length) else host
    }

    /** The host with any port stripped. */
    fun bare(origin: String?): String? {
        val host = split(origin)?.second ?: return null
        val colon = host.lastIndexOf(':')
        // Only a colon after the last ']' is a port, so "[::1]:8080" gives "[::1]" and "[::1]"
        // stays whole.
        return if (colon > host.lastIndexOf(']')) host.substring(0, colon) else host
    }

    private fun split(origin: String?): Pair<String, String>? {
        // An origin that starts with "://" has an empty scheme and yields null.
        val separator = origin?.indexOf("://")?.takeIf { it > 0 } ?: return null
        return origin.substring(0, separator) to origin.substring(separator + 3)
    }
}
