/*
 * Overwrites the muted flag with the constructor value, whatever it was before.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallUi

internal class SetMuted(private val muted: Boolean) : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) = it.copy(muted = muted)
}
