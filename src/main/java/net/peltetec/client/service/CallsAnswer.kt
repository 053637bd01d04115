/*
 * Adapts the graph's call answering into a suspending no-argument function.
 */
package net.peltetec.client.service

class CallsAnswer(private val graph: AppGraph) : suspend () -> Unit {
    override suspend fun invoke() = graph.calls.answer()
}
