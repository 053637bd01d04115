package net.peltetec.client.ui.contacts

import android.view.View
import androidx.compose.runtime.MutableState
import net.peltetec.client.core.SafetyMarkResult
import net.peltetec.client.core.SafetyScanResult
import net.peltetec.client.service.AppGraph

/**
 * Marks the safety number as compared and applies the result to the screen state. If the mark was not
 * accepted or carries an error, the scan outcome is cleared and the error text is announced.
 */
internal class ComparisonMark(
    private val graph: AppGraph,
    private val contactId: String,
    private val digits: String,
    private val errorTextState: MutableState<String?>,
    private val markedOverMismatchState: MutableState<Boolean>,
    private val scanOutcomeState: MutableState<SafetyScanResult?>,
    private val view: View,
) {
    /**
     * Suspends on markCompared, so it must be called from a coroutine.
     */
    suspend operator fun invoke() {
        val mark = graph.safety.markCompared(contactId, digits)
        applied(errorTextState, markedOverMismatchState, mark)
        // Both a non-OK result and an OK result with error text drop the scan outcome.
        if (mark.result != SafetyMarkResult.OK || mark.errorText != null) {
            scanOutcomeState.value = null
            // The error is announced only when there is text; a non-OK result without text clears
            // silently.
            mark.errorText?.let { announce -> view.announceForAccessibility(announce) }
        }
    }
}
