/*
 * Sets the call phase to RINGING and leaves every other field as it was.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi

internal object SetRinging : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) = it.copy(phase = CallPhase.RINGING)
}
