package net.peltetec.client.model

/** Key rotation's words. */
object KeyRotationCopy {

    const val rowTitle = "Rotate keys"
    const val rowFootnote = "Make new keys and keep your contacts and messages."

    const val confirmTitle = "Rotate your keys?"
    /**
     * The once-a-day limit here matches the time given by [nextAllowed].
     */
    const val confirmMessage =
        "pelteTec makes new keys and sends your contacts a notice signed by your current keys, so your conversations carry on. " +
            "Your safety numbers with everyone will change. " +
            "You can rotate once a day. " +
            "If your phone or keys may have been stolen, use Reset Identity instead."
    /**
     * Same wording as [rowTitle] but kept separate so each can change alone.
     */
    const val confirmAction = "Rotate keys"
    const val cancel = "Cancel"

    /** The switch to the new keys completes at the next start. */
    const val finishing =
        "Your new keys were sent to your contacts. " +
            "pelteTec finishes switching to them the next time it starts."

    /**
     * Shown when the rotation is refused and asks the user to reconnect.
     */
    const val refused =
        "Couldn't rotate your keys. Connect to your server and try again."

    /** When the next rotation is allowed, relative to [nowMs]. */
    fun nextAllowed(atMs: Long, nowMs: Long = System.currentTimeMillis()) =
        "You can rotate again ${RelativeTime.named(atMs - nowMs)}."

    /** A contact's keys changed; asks to compare again if they had been compared. */
    fun updated(name: String, wasCompared: Boolean) = if (wasCompared) "$name " +
            "updated their keys. Compare safety numbers again to be sure."
        else "$name updated their keys"

    /** Offer to resend messages that may not have arrived before the key change. */
    fun resendOffer(count: Int, name: String) =
        if (count == 1) "1 message may not have reached $name before they updated their keys."
        else "$count messages may not have reached $name before they updated their keys."

    /**
     * When the new keys can't be stored securely, the current keys remain in use.
     */
    const val saveFailed = "Couldn't store your new keys securely, so nothing changed."
}
