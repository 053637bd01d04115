/*
 * Starts clearing the call log in the caller's scope and returns without waiting for it.
 */
package net.peltetec.client.ui.calls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph

// Empties the local call log.
internal fun clearAllCalls(scope: CoroutineScope, graph: AppGraph) {
    scope.launch { graph.callLog.clearAll() }
}
