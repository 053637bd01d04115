package net.peltetec.client.service

import net.peltetec.client.core.RelayInvite
import net.peltetec.client.model.RelayInviteDecision

/**
 * The one place every pinning collaborator funnels a relay invite through.
 */
object RelayInviteApply {

    /**
     * Stores [invite]'s pin for its origin.
     *
     * Returns whether the pins were stored. An existing pin for a different
     * identity is only replaced when [replacingIdentity] is set.
     */
    fun pin(invite: RelayInvite, replacingIdentity: Boolean, pins: RelayPinStore): Boolean {
        // An address with no origin stores nothing and reports false.
        val origin = pins.originOf(invite.url) ?: return false
        val opinion = pins.saved(origin)
        // A saved pin equal to the invite's passes through. A different one blocks the store
        // unless the caller confirmed an identity change.
        if (opinion != null && opinion.pin != invite.pin && !replacingIdentity) return false
        return pins.enterFromInvite(invite.pin, origin)
    }

    /**
     * Pins [invite] when [decision] allows it, and calls [clearProblem] once a
     * confirmed identity change has been stored. Returns whether the pins were
     * stored.
     */
    fun commitPin(
        invite: RelayInvite,
        decision: RelayInviteDecision,
        pins: RelayPinStore,
        clearProblem: () -> Unit,
    ): Boolean {
        val replacingIdentity = when (decision) {
            // An unconfirmed identity change or an invite already in use is not acted on here.
            is RelayInviteDecision.IdentityChange,
            is RelayInviteDecision.AlreadyUsing -> return false
            is RelayInviteDecision.IdentityChangeConfirm -> true
            else -> false
        }
        if (!pin(invite, replacingIdentity, pins)) return false
        // The problem is cleared only after the new pin was stored, so a failed store leaves it in
        // place.
        if (replacingIdentity) clearProblem()
        return true
    }
}
