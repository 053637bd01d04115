/*
 * Holds the fixed English text of the relay invite flow: constants for titles, button labels and
 * errors, and functions that splice host names into message bodies. RelayInviteDecision picks from
 * these through its title, message and buttons properties. Each decision case pairs a title
 * constant with a message function here.
 */
package net.peltetec.client.model

/**
 * Every word the relay invite confirmations show.
 */
object RelayInviteCopy {
    // Invites from a code.
    const val scan = "Scan relay invite"
    const val paste = "Paste invite"
    const val enterManually = "Enter manually"
    const val emptyClipboard = "There's no invite to paste. Copy the invite link first."
    const val invalid =
        "That isn't a relay invite. Ask the relay's operator for a new one."

    // Invites opened from a link.
    fun joinMessage(host: String) =
        "pelteTec will connect to $host and save its identity now." +
            " If a server there ever answers with a different identity, pelteTec won't connect to it."
    const val joinTitle = "Use this relay?"
    const val confirmJoin = "Use relay"

    /**
     * Names the old host twice. For old "a" and new "b", the text begins "This replaces a with b."
     * and ends on the messages left waiting on a. RelayInviteDecision also appends this text to
     * the identity confirmation when the invite would replace another relay.
     */
    fun replaceMessage(old: String, new: String) =
        "This replaces $old with $new." +
            " Your identity, contacts and messages stay on this phone." +
            " Contacts can reach you only if they use the same relay, so ask them to switch too." +
            " Messages waiting for you on $old won't arrive unless you switch back."
    const val replaceTitle = "Switch relays?"
    const val confirmReplace = "Switch"

    fun updateMessage(host: String) =
        "This invite has a new address for $host." +
            " The server identity pelteTec saved stays the same."
    const val updateTitle = "Update relay address?"
    const val confirmUpdate = "Update"

    fun identityChangeMessage(host: String) =
        "This invite gives $host a different server identity from the one pelteTec saved." +
            " Only continue if the relay's operator told you they reset it." +
            " Otherwise someone may be trying to intercept your connection."
    const val identityChangeTitle = "Different server identity"
    const val useInviteIdentity = "Use the invite's identity"

    /** The first 17 characters of an identity, followed by an ellipsis. */
    fun pinStart(pin: String) = "${pin.take(17)}…"
    /**
     * Heads the second identity prompt. RelayInviteDecision builds its body from pinStart of both
     * pins. A pin shorter than 17 characters is kept whole and still gets the ellipsis.
     */
    const val identityConfirmTitle = "Replace the saved identity?"

    fun alreadyMessage(host: String) =
        "This invite is for $host, the relay pelteTec already uses."
    const val alreadyTitle = "You're already using this relay"

    const val chosen = "Relay"

    // Outgoing invites.
    const val share = "Invite someone to this relay"
    const val shareButton = "Share invite"
    const val shareNeedsConfirmedIdentity =
        "You can share an invite once you've confirmed this server's identity below."
    const val sensitivity =
        "Anyone with this invite can reach your relay. They can't read messages."

    const val cancel = "Cancel"
    /**
     * The only button of the already-using prompt, where the confirm label is null and cancel is
     * the default.
     */
    const val ok = "OK"

    /**
     * The title names the problem, the body names the next action.
     */
    const val linkErrorTitle = "Can't use this link"
}
