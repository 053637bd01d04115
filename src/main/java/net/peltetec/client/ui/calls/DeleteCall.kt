package net.peltetec.client.ui.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph

// Removes one entry from the local call log.
internal fun deleteCall(scope: CoroutineScope, graph: AppGraph, id: String) {
    // Returns at once, and the delete may not finish if scope is cancelled.
    scope.launch { graph.callLog.delete(id) }
}
