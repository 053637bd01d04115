/*
 * Confirms a saved server identity: the dialog closes at once, then a coroutine checks the shown
 * identity against the configured server URL on the IO dispatcher. The refresh counter is bumped
 * whatever the result, so dependent UI re-reads. Only a passing check clears the connection
 * problem and reconnects without a restart.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.service.AppGraph

/** Dismisses the confirmation, checks [shown] for the server URL off the main thread and reconnects when the check passes. */
internal class ConfirmSaveAction(
    private val scope: CoroutineScope,
    private val confirmingSaved: MutableState<String?>,
    private val graph: AppGraph,
    private val shown: String,
    private val refresh: MutableIntState,
    private val reconnecting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val onBack: () -> Unit,
    private val manualEntry: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Closed before launching, so the dialog disappears while the check is still running.
        confirmingSaved.value = null
        scope.launch {
            val serverUrl = graph.settings.serverUrl ?: ""
            val ok = withContext(Dispatchers.IO) { checkSavedIdentity(graph, serverUrl, shown) }
            refresh.intValue = refresh.intValue + 1
            if (ok) {
                graph.connection.clearProblem()
                reconnect(scope, reconnecting, errorMessage, graph, onBack, refresh, manualEntry, serverUrl, restart = false)
            }
        }
    }
}
