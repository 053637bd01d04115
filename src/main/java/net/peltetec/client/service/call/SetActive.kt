/*
 * Moves the call to the ACTIVE phase and stores the Connected event's atMs as connectedAtMs.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.CallEvent
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi

internal class SetActive(private val e: CallEvent.Connected) : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) = it.copy(phase = CallPhase.ACTIVE, connectedAtMs = e.atMs)
}
