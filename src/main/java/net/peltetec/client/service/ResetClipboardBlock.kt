package net.peltetec.client.service

import kotlinx.coroutines.CoroutineScope

// Clears the clipboard if its content was placed there by this app.
class ResetClipboardBlock(
    private val graph: AppGraph,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Takes the CoroutineScope as its parameter so it can be passed straight to launch.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        graph.clipboard.clearIfOurs()
    }
}
