package net.peltetec.client.service

import net.peltetec.client.core.CoreEvent

// Stores an incoming request, stamped with the current time.
class RouteRequestBlock(
    private val graph: AppGraph,
    private val isCurrent: () -> Boolean,
) : suspend (CoreEvent.Request) -> Boolean {
    /**
     * The time is taken when invoked, not when this block is built.
     */
    override suspend fun invoke(request: CoreEvent.Request): Boolean =
        graph.requests.upsert(request, System.currentTimeMillis(), isCurrent)
}
