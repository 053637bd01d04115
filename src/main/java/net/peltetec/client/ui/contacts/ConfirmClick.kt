/*
 * Handles the confirm action: it first closes the dialog, then, when digits are shown, records the
 * comparison in a coroutine on the given scope and applies the result to the shared error and
 * mismatch states.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph

/**
 * Closes the confirmation dialog and, if digits are available, marks them as compared.
 */
internal class ConfirmClick(
    private val scope: CoroutineScope,
    private val confirmingState: MutableState<Boolean>,
    private val digitsState: MutableState<String?>,
    private val graph: AppGraph,
    private val contactId: String,
    private val errorTextState: MutableState<String?>,
    private val markedOverMismatchState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmingState.value = false
        // With no digits, the dialog still closes but nothing is recorded.
        val shown = digitsState.value ?: return
        scope.launch {
            applied(errorTextState, markedOverMismatchState, graph.safety.markCompared(contactId, shown))
        }
    }
}
