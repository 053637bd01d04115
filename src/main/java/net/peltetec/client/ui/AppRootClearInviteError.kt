/*
 * Click handler that tells the relay invite inbox to clear its error.
 */
package net.peltetec.client.ui

import net.peltetec.client.service.RelayInviteInbox

internal class AppRootClearInviteError(
    private val inbox: RelayInviteInbox,
) : () -> Unit {
    override fun invoke() {
        inbox.clearError()
    }
}
