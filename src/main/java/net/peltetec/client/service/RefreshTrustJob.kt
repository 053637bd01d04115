package net.peltetec.client.service

// The foreground check's trust refresh: reloads the core's trust store.
internal suspend fun refreshTrustJob(graph: AppGraph) {
    // Exceptions from the reload are not caught here; they reach the caller.
    graph.core.refreshTrustStore()
}
