package net.peltetec.client.model

import net.peltetec.client.core.RelayInvite
import net.peltetec.client.service.RelayHost
import net.peltetec.client.service.RelayPinStore
import net.peltetec.client.service.SavedRelayPin

/**
 * What importing an invite has to ask before it may change your connection.
 *
 * The matrix of invite state against saved state lives here, apart from the
 * UI, so it can be tested without putting a dialog on screen.
 */
sealed class RelayInviteDecision {
    /** A relay with no saved identity, and no current relay to replace. */
    data class Join(val host: String) : RelayInviteDecision()

    /** Same identity, new address. */
    data class UpdateAddress(val host: String) : RelayInviteDecision()

    /** Replacing the current relay with a different one: names both. */
    data class Replace(val oldHost: String, val newHost: String) : RelayInviteDecision()

    /** The invite's server identity differs from the saved one. */
    data class IdentityChange(val change: RelayIdentityChange) : RelayInviteDecision()

    /** The same identity change, asked for again with the stored values. */
    data class IdentityChangeConfirm(val change: RelayIdentityChange) : RelayInviteDecision()

    /** Nothing to save, nothing to warn about. Says so, rather than behaving
     *  as if the invite were not recognised. */
    data class AlreadyUsing(val host: String) : RelayInviteDecision()

    /** The labels of a prompt's buttons and which of them is the default. */
    data class Buttons(
        val cancel: String,
        val confirm: String?,
        val destructive: Boolean,
        /** Whether the cancel button is the default one. */
        val cancelIsDefault: Boolean,
    )

    /**
     * This when covers every sealed subclass, so a new case won't compile until it has a title,
     * message and buttons.
     */
    val title: String
        get() = when (this) {
            is Join -> RelayInviteCopy.joinTitle
            is UpdateAddress -> RelayInviteCopy.updateTitle
            is Replace -> RelayInviteCopy.replaceTitle
            is IdentityChange -> RelayInviteCopy.identityChangeTitle
            is IdentityChangeConfirm -> RelayInviteCopy.identityConfirmTitle
            is AlreadyUsing -> RelayInviteCopy.alreadyTitle
        }

    /**
     * The version and the replacement paragraph appear only when their values are non-null.
     */
    val message: String
        get() = when (this) {
            is Join -> RelayInviteCopy.joinMessage(host)
            is UpdateAddress -> RelayInviteCopy.updateMessage(host)
            is Replace -> RelayInviteCopy.replaceMessage(oldHost, newHost)
            is IdentityChange -> RelayInviteCopy.identityChangeMessage(change.host)
            is IdentityChangeConfirm ->
                "Saved: ${RelayInviteCopy.pinStart(change.savedPin)}" +
                    (change.savedVersion?.let { " (version $it)" } ?: "") +
                    "\nIn the invite: ${RelayInviteCopy.pinStart(change.newPin)}" +
                    "\n\npelteTec will then connect to ${change.host} only if it proves" +
                    " the invite's identity." +
                    (change.replacingHost?.let {
                        "\n\n" + RelayInviteCopy.replaceMessage(it, change.host)
                    } ?: "")
            is AlreadyUsing -> RelayInviteCopy.alreadyMessage(host)
        }

    /**
     * A null confirm means there is a single button. AlreadyUsing has nothing to confirm, so its
     * OK is the default.
     */
    val buttons: Buttons
        get() = when (this) {
            is AlreadyUsing -> Buttons(
                RelayInviteCopy.ok,
                null,
                destructive = false,
                cancelIsDefault = true,
            )
            is Join ->
                Buttons(
                    RelayInviteCopy.cancel,
                    RelayInviteCopy.confirmJoin,
                    destructive = false,
                    cancelIsDefault = false,
                )
            is UpdateAddress ->
                Buttons(RelayInviteCopy.cancel, RelayInviteCopy.confirmUpdate,
                    destructive = false, cancelIsDefault = false)
            is Replace ->
                Buttons(RelayInviteCopy.cancel, RelayInviteCopy.confirmReplace,
                    destructive = true, cancelIsDefault = false)
            // Accepting a different server identity is destructive, and
            // cancelling is the default.
            is IdentityChange, is IdentityChangeConfirm ->
                Buttons(RelayInviteCopy.cancel, RelayInviteCopy.useInviteIdentity,
                    destructive = true, cancelIsDefault = true)
        }

    companion object {
        /**
         * The order of the checks decides which prompt wins when several would apply.
         */
        fun decide(
            invite: RelayInvite,
            currentUrl: String,
            pins: RelayPinStore,
        ): RelayInviteDecision {
            // This is null when the URL has no origin. The shown host then falls back to the raw
            // invite URL, and no saved identity is looked up.
            val origin = pins.originOf(invite.url)
            val host = RelayHost.display(origin) ?: invite.url
            val saved: SavedRelayPin? = origin?.let(pins::saved)
            // A blank current URL means there is no relay to replace.
            val current = currentUrl.trim()
            val replacingHost = current.takeIf { it.isNotEmpty() }?.let(pins::originOf)

            // A saved identity that differs is checked first: it is a question
            // about who is being spoken to, not about what to replace.
            if (saved != null && saved.pin != invite.pin) {
                // An invite for the current relay replaces nothing.
                val otherHost = replacingHost?.takeIf { it != origin }?.let(RelayHost::display)
                // This is returned even when the invite is for the current relay. otherHost is
                // then null, so no replacement text is added.
                return IdentityChange(
                    RelayIdentityChange(
                        host = host,
                        savedPin = saved.pin,
                        savedVersion = saved.version,
                        newPin = invite.pin,
                        replacingHost = otherHost,
                    )
                )
            }

            // This is null when there is no current relay or its origin can't be displayed.
            val currentHost = RelayHost.display(replacingHost)
            return when {
                // With nothing to replace this is Join, whether or not a matching identity is
                // saved.
                currentHost == null -> Join(host)
                // A different origin is a Replace even when its identity is already saved and
                // matches.
                replacingHost != origin -> Replace(currentHost, host)
                // The origin is the current relay's, but nothing is saved for it, so joining saves
                // the identity.
                saved == null -> Join(host)
                // This is an exact match against the trimmed current URL. Another spelling of the
                // same origin becomes UpdateAddress.
                current == invite.url -> AlreadyUsing(host)
                else -> UpdateAddress(host)
            }
        }
    }
}
