/*
 * Copies the Status event's poor and reconnecting flags onto the call, overwriting both each time.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallEvent
import net.peltetec.client.model.CallUi

internal class SetStatus(private val e: CallEvent.Status) : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) =
        it.copy(poor = e.poor, reconnecting = e.reconnecting)
}
