/*
 * Starts an identity reset: it closes the confirmation, marks the screen busy, then runs
 * resetIdentityNow in the given scope. A null result means success and calls onReset; any other
 * value is stored as the error message.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph

internal class AppRootResetAction(
    private val scope: CoroutineScope,
    private val confirming: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val graph: AppGraph,
    private val onReset: () -> Unit,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirming.value = false
        busy.value = true
        scope.launch {
            val failure = graph.resetIdentityNow()
            // Busy is cleared before either outcome is handled.
            busy.value = false
            if (failure == null) onReset() else error.value = failure
        }
    }
}
