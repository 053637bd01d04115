package net.peltetec.client.model

/**
 * Text for the settings screens.
 */
object SettingsCopy {

    const val cancel = "Cancel"
    const val ok = "OK"

    const val reset = "Reset"
    const val resetIdentity = "Reset Identity"

    const val resetTitle = "Reset Identity?"

    const val resetMessage =
        "This deletes your identity, all contacts and all messages on this device. " +
            "This cannot be undone."

    const val resetting = "Resetting"

    const val resetIncompleteTitle = "Reset Incomplete"

    /**
     * [error] is inserted as given, with no formatting or trimming.
     */
    fun resetIncomplete(error: String): String = "Some data couldn't be removed: $error"

    /**
     * Unlike resetMessage, this doesn't mention deleting an identity and says new keys are made.
     */
    const val resetMissingMessage =
        "This deletes the contacts and messages on this device and makes new keys. " +
            "This cannot be undone."

    const val reconnectTitle = "Reconnect to Server?"

    /** Names the server that will be connected to. */
    fun reconnectMessage(url: String): String =
        "This will disconnect from the current server and reconnect to:\n$url"

    const val reconnect = "Reconnect"
    const val saveAndReconnect = "Save & Reconnect"

    const val serverSettings = "Server Settings"

    const val serverUrlPlaceholder = "wss://server:port"

    /** Debug builds also accept ws:// URLs, so their help text says so. */
    fun urlHelp(release: Boolean): String {
        val suffix = if (release) "" else " (debug builds also allow ws:// for local servers)"
        return "Enter the WebSocket URL for your pelteTec server. Must start with wss://$suffix"
    }

    const val server = "Server"
    const val webSocketServer = "WebSocket server"

    const val theme = "Theme"
    const val system = "Match System"
    const val light = "Light"
    const val dark = "Dark"
    const val notSet = "Not set"

    const val appearance = "Appearance"

    const val identityUnreadable = "Your identity can't be read right now"

    const val about = "About"
    const val version = "Version"

    /**
     * "name (code)" when both are known, "(code)" without a name, the name alone
     * without a code, and "Unknown" when neither is known.
     */
    fun versionLabel(name: String?, code: Long?): String {
        // An empty name counts as missing, e.g. ("", 5) gives "(5)", ("1.2", null) gives "1.2",
        // (null, null) gives "Unknown".
        return when {
            // The branch order matters: both empty-name cases come first, so the later branches
            // always have a non-empty name.
            name.isNullOrEmpty() && code != null -> "($code)"
            name.isNullOrEmpty() -> "Unknown"
            code != null -> "$name ($code)"
            else -> name
        }
    }

    const val security = "Security"

    const val inviteCodeLabel = "Relay invite QR code"
}
