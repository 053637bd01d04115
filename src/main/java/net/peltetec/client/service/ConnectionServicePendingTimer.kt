/*
 * Loops until its coroutine is cancelled: waits interval milliseconds, then, holding mutex,
 * processes pending work if core is initialized.
 */
package net.peltetec.client.service

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

private suspend fun ConnectionService.pendingTimer(interval: Long) {
    while (currentCoroutineContext().isActive) {
        delay(interval)
        mutex.withLock { if (core.isInitialized) core.processPending() }
    }
}
