package net.peltetec.client.service

/** A relay identity problem a user can act on, mapped from a core error message. */
sealed class RelayIdentityProblem {
    /**
     * Both texts are shown to the user as written. They are constant for every case except
     * Changed, whose body names the host.
     */
    abstract val title: String
    abstract val body: String

    /** The relay stopped presenting its saved identity. */
    data class Changed(val host: String) : RelayIdentityProblem() {
        override val title get() = "This server's identity changed"
        override val body get() = "pelteTec stopped connecting because $host presented a different identity from the one saved on this phone. This can mean someone is intercepting the connection. If the server's operator changed it, ask them for the new server identity and enter it in Connection settings."
    }

    /** Pinned-identity mode with no saved identity. */
    data object Required : RelayIdentityProblem() {
        override val title get() = "Enter this server's identity"
        override val body get() = "You asked pelteTec to connect only to servers whose identity you've entered."
    }

    /** The relay could not prove its identity. */
    data object Invalid : RelayIdentityProblem() {
        override val title get() = "This server couldn't prove its identity"
        override val body get() = "pelteTec stopped connecting. Try again later or check the server address. If the server sits behind a proxy that handles TLS for it, pelteTec can't connect to it."
    }

    /** Different pelteTec version than the relay. */
    data object VersionFloor : RelayIdentityProblem() {
        override val title get() = "pelteTec and this server need the same version"
        override val body get() = "This app and the server it connects to use different pelteTec versions, so pelteTec stopped connecting. Update the app from where you installed it. If it's already up to date, whoever runs the server needs to update it. Your messages and contacts stay on this phone."
    }

    /** pelteTec only speaks `wss://`. */
    data object PlainWebSocket : RelayIdentityProblem() {
        /**
         * The title and the body carry the same sentence.
         */
        override val title get() = "pelteTec only connects to servers over wss://."
        override val body get() = "pelteTec only connects to servers over wss://."
    }

    /** The stored keys could not be read. */
    data object StateKeyLocked : RelayIdentityProblem() {
        override val title get() = "pelteTec can't read its stored keys"
        override val body get() = "pelteTec stopped connecting because the phone's key storage wouldn't read the key that protects your sessions. This is usually temporary and pelteTec keeps retrying on its own; restarting the phone usually clears it. If this message stays, Reset Identity clears it — the message history and contacts stored on this phone are lost."
    }

    /**
     * Matching compares the whole message exactly and is case-sensitive. Any change to the core's
     * wording, punctuation or case falls through to null, and that error is then not treated as a
     * relay identity problem. The host argument is used only to build Changed.
     */
    companion object {
        /**
         * @param host the relay host named in [Changed].
         * @return the problem for a recognized relay identity failure, or null for other errors.
         */
        fun fromCoreError(text: String, host: String): RelayIdentityProblem? = when (text) {
            "The relay could not prove its identity" -> Invalid
            "A saved relay identity is required" -> Required
            "relay and client protocol versions differ; update pelteTec" -> VersionFloor
            "The relay's identity changed" -> Changed(host)
            else -> null
        }
    }
}
