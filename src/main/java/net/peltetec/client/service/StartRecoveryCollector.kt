/*
 * A flow collector that forwards each emitted status string to the graph's recovery handler.
 */
package net.peltetec.client.service

import kotlinx.coroutines.flow.FlowCollector

internal class StartRecoveryCollector(private val graph: AppGraph) : FlowCollector<String> {

    override suspend fun emit(value: String) = graph.recovery.statusChanged(value)
}
