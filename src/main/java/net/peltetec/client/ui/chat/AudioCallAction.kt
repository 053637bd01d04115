/*
 * Builds a tap handler that passes a voice call to contactId through gate.run, launched on scope,
 * and puts a refused call's message in errorState.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.call.CallController
import net.peltetec.client.ui.call.CallGate

internal fun AudioCallAction(
    gate: CallGate,
    scope: CoroutineScope,
    graph: AppGraph,
    contactId: String,
    errorState: MutableState<String?>,
) = {
    gate.run.invoke {
        scope.launch {
            val outcome = graph.calls.place(contactId)
            // Only Refused is reported; any other outcome leaves errorState unchanged.
            if (outcome is CallController.PlaceOutcome.Refused) errorState.value = outcome.message
        }
    }
}
