/*
 * Polls the active recording at a fixed interval, publishing elapsed time and appending a level
 * sample each tick. Once the duration cap is reached, it hands off to finishAtLimit.
 */
package net.peltetec.client.service.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Drives elapsed/levels at 100ms and fires the hard limit at 60s. */
internal suspend fun CoroutineScope.tickElapsed(
    recorder: VoiceRecorder,
    active: VoiceRecorder.Active,
) {
    while (isActive) {
        delay(VoiceNote.LEVEL_INTERVAL_MS)
        val current = synchronized(recorder) { recorder.active }
        // Compares by identity, so it stops once the recording is replaced or cleared.
        if (current !== active) return
        val elapsed = recorder.clock() - active.startedAt
        recorder._elapsedMs.value = elapsed
        recorder._levels.value =
            recorder._levels.value + VoiceNote.level(active.session.averagePowerDb())
        if (elapsed >= VoiceNote.MAX_DURATION_MS) {
            // Launched in recorder.scope rather than this scope, and the loop returns right after.
            recorder.scope.launch { recorder.finishAtLimit(active) }
            return
        }
    }
}
