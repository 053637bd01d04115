/*
 * Runs the retry action and always clears the busy flag afterwards.
 */
package net.peltetec.client.ui

import androidx.compose.runtime.MutableState

internal class AppRootBusyRetry(
    private val retry: suspend () -> Unit,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            retry()
        } finally {
            // In finally, so a throw or cancellation from retry never leaves busy stuck at true.
            busy.value = false
        }
    }
}
