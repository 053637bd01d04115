/*
 * Function object that holds the screen's state holders; each call hides the reconnect
 * confirmation, then passes the trimmed typed server URL, with restart set to true, to reconnect
 * along with that shared state.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.service.AppGraph

/** Closes the confirmation and reconnects to the entered server URL. */
internal class ReconnectAction(
    private val confirmingReconnect: MutableState<Boolean>,
    private val serverUrl: MutableState<String>,
    private val scope: CoroutineScope,
    private val reconnecting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val graph: AppGraph,
    private val onBack: () -> Unit,
    private val refresh: MutableIntState,
    private val manualEntry: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Cleared first, so the confirmation is already closed when reconnecting begins.
        confirmingReconnect.value = false
        // Trimming drops surrounding whitespace from the typed URL.
        reconnect(
            scope, reconnecting, errorMessage, graph, onBack, refresh, manualEntry,
            serverUrl.value.trim(), restart = true,
        )
    }
}
