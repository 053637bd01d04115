package net.peltetec.client.model

/**
 * The words shown around the relay's server identity.
 *
 * Kept here rather than in platform code so they can be read and reviewed in
 * one place.
 */
object RelayPinCopy {
    const val sectionTitle = "Server identity"
    /**
     * Every identity starts with this prefix, as invalidPin states.
     */
    const val placeholder = "rk:1:…"

    /** The label for where a saved identity came from. */
    fun source(s: String) = when (s) {
        "entered" -> sourceEntered
        "rotated" -> sourceRotated
        "invite" -> sourceInvite
        else -> sourceTofu
    }

    const val strictTitle = "Require a saved server identity"
    const val strictFootnote =
        "When on, pelteTec won't connect to a server whose identity you haven't entered."

    // Where an identity came from, shown beside it.
    const val sourceEntered = "Entered by you"
    /**
     * source() also shows this label for any source string it doesn't recognise.
     */
    const val sourceTofu = "Saved on first connection"
    const val sourceRotated = "Updated by the server"
    const val sourceInvite = "From a relay invite"

    // The confirmation: what is being asked is that two strings match.
    const val confirmTitle = "Confirm server identity?"
    const val confirmCancel = "Cancel"
    const val confirmMatches = "It Matches"
    const val confirmSaved = "Confirm this identity"
    const val confirmBody =
        "Check that this matches the server identity your relay's operator gave you," +
            " character for character. Only confirm if it matches."

    // The scanner.
    const val scan = "Scan server identity"
    const val scanAgain = "Scan again"
    const val save = "Save server identity"

    /**
     * An identity is 57 characters: the 5-character prefix plus 52 more.
     */
    const val invalidPin =
        "That isn't a server identity. It starts with rk:1: and has 52 more letters and digits."

    /**
     * The way to the connection settings.
     */
    const val openSettings = "Connection settings"
}
