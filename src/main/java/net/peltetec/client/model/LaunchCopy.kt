package net.peltetec.client.model

/** The launch-blocked screens' words. */
object LaunchCopy {

    /**
     * Title of the not-connected alert. [ok] dismisses it and [tryAgain] retries.
     */
    const val notConnectedTitle = "Not Connected"
    const val ok = "OK"

    const val tryAgain = "Try Again"

    /** Shown when this phone does not have the identity keys. */
    const val missingTitle = "This phone doesn't have your keys"
    /**
     * Body under [missingTitle]. It says contacts and settings came back but the keys did not.
     */
    const val missingBody =
        "Your contacts and settings came back, but your identity keys never leave " +
            "the phone they were made on, so pelteTec can't connect as you here. " +
            "Reset Identity to start over on this phone with new keys. " +
            "Your contacts will see a request from a new identity."

    /** Shown when a key rotation is still owed and the keys can't be read right now. */
    const val rotationOwedMessage =
        "pelteTec is still switching to your new keys and can't read them right now, " +
            "so it won't connect. Unlock your phone and restart the app to try again."

    /** Shown when the identity could not be read just now. */
    const val unavailableMessage =
        "pelteTec couldn't read your identity just now, so it won't connect. " +
            "Unlock your phone and restart the app to try again."

    /** A hint added after [unavailableMessage] when the failure keeps repeating. */
    const val unavailableRepeatedHint =
        "This has happened several times. Restarting your phone can help. " +
            "Your identity is still on this phone."
}
