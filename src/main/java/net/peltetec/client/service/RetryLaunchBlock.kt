package net.peltetec.client.service

import kotlinx.coroutines.CoroutineScope

// Signals the connection service that the network is available again.
class RetryLaunchBlock(
    private val graph: AppGraph,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only notifies; any reconnect attempt is left to the connection service.
        graph.connection.networkRestored()
    }
}
