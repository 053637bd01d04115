/*
 * Holds the call gate, scope, graph, contact id and error state so that an outgoing-call request
 * can be passed around as a plain no-argument function.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.call.CallController
import net.peltetec.client.ui.call.CallGate

/** Places an outgoing call through the call gate; a refusal is shown as the chat error. */
internal class PlaceCallAction(
    private val gate: CallGate,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val contactId: String,
    private val error: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // The coroutine that places the call is started from inside the block given to gate.run.
        gate.run {
            scope.launch {
                val outcome = graph.calls.place(contactId)
                // Only a Refused outcome writes to the shared error state, and any other outcome
                // leaves the previous error untouched.
                if (outcome is CallController.PlaceOutcome.Refused)
                    error.value = outcome.message
            }
        }
    }
}
