package net.peltetec.client.service

import kotlinx.coroutines.CompletableDeferred

/**
 * Lets readers wait for the startup wipe. The wipe runs through [resume], which
 * opens the gate on every path, including failure and cancellation.
 */
class LaunchWipeGate {
    private val done = CompletableDeferred<Unit>()

    suspend fun resume(block: suspend () -> Unit) {
        try {
            block()
        } finally {
            // Completing twice has no effect, so the gate stays open after the first resume.
            done.complete(Unit)
        }
    }

    suspend fun await() = done.await()
}
