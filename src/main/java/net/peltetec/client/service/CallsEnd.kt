/*
 * Adapts the graph's call ending into a suspending no-argument function.
 */
package net.peltetec.client.service

class CallsEnd(private val graph: AppGraph) : suspend () -> Unit {
    override suspend fun invoke() = graph.calls.end()
}
