/*
 * A flow collector that routes each stamped dispatcher event through the graph. Because emit
 * suspends until routing returns, each event is routed before the next one is taken.
 */
package net.peltetec.client.service

import kotlinx.coroutines.flow.FlowCollector

import net.peltetec.client.core.CoreEventDispatcher

internal class StartRouteCollector(private val graph: AppGraph) : FlowCollector<CoreEventDispatcher.Stamped> {

    override suspend fun emit(value: CoreEventDispatcher.Stamped) {
        graph.route(value)
    }
}
