/*
 * Asks the graph for a fresh launch decision and stores it in the shared state.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.LaunchDecision

internal class AppRootRetryLaunch(
    private val graph: AppGraph,
    private val decision: MutableState<LaunchDecision?>,
) {
    suspend operator fun invoke() {
        // If retryLaunchDecision throws, the assignment never happens and the old decision stays.
        decision.value = graph.retryLaunchDecision()
    }
}
