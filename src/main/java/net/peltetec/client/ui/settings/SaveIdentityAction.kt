/*
 * Click handler that starts saveServerIdentity in a coroutine on the given scope, so the
 * suspending check and its state updates happen after the click call has returned.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph

/** "Save server identity" action. */
internal class SaveIdentityAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val enteredPin: MutableState<String>,
    private val pinError: MutableState<String?>,
    private val reconnecting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val onBack: () -> Unit,
    private val refresh: MutableIntState,
    private val manualEntry: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and each call launches its own coroutine; the same scope is also
        // passed down for the reconnect.
        scope.launch {
            saveServerIdentity(
                scope, graph, enteredPin, pinError, reconnecting, errorMessage,
                onBack, refresh, manualEntry,
            )
        }
    }
}
