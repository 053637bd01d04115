/*
 * Builds a tap handler that goes through gate.run and then gate.runWithCamera, whose granted flag
 * picks the call kind, and puts a refused call's message in errorState.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.call.CallController
import net.peltetec.client.ui.call.CallGate

internal fun CameraCallAction(
    gate: CallGate,
    scope: CoroutineScope,
    graph: AppGraph,
    contactId: String,
    errorState: MutableState<String?>,
) = {
    gate.run.invoke {
        gate.runWithCamera.invoke { granted ->
            scope.launch {
                // A video call when the camera was granted, otherwise a voice call.
                val outcome = if (granted) graph.calls.placeVideo(contactId) else graph.calls.place(contactId)
                // Other outcomes leave errorState as it was, so an earlier message stays until
                // something else clears it.
                if (outcome is CallController.PlaceOutcome.Refused) errorState.value = outcome.message
            }
        }
    }
}
