package net.peltetec.client.service

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits the given number of milliseconds, then runs the block.
class DelayedRecoveryBlock(
    private val ms: Long,
    private val block: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Zero or negative ms skips the wait; cancellation here means block never runs.
        delay(ms)
        block()
    }
}
