package net.peltetec.client.ui.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.call.CallController

// Places a call and records the refusal message, if the call is refused.
internal class PlaceCallAction(
    private val graph: AppGraph,
    private val id: String,
    private val refusal: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        graph.appScope.launch {
            // Only a Refused outcome writes refusal; every other outcome leaves its current value,
            // including an earlier message.
            when (val r = graph.calls.place(id)) {
                is CallController.PlaceOutcome.Refused -> refusal.value = r.message
                else -> Unit
            }
        }
    }
}
