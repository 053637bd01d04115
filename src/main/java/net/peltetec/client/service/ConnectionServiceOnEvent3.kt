package net.peltetec.client.service

// Reports the connection only if no newer generation started and the user has not logged out.
private suspend fun ConnectionService.onEvent3(
    g: Long,
) {
    if (g == generation && !loggedOut) {
        runCatching { onConnected() }
    }
}
