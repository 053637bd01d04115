package net.peltetec.client.util

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Windowed public clipboard. The app copies a public value itself, auto-clears it after a short
 * window, and re-checks at foreground.
 * Clear-own-only: it only blanks the board if the clip is still exactly what we placed.
 */
class PublicClipboard(
    private val port: ClipboardPort,
    private val scope: CoroutineScope,
    private val lifetimeMs: Long = LIFETIME_MS,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var deadlineMs = 0L
    private var expiry: Job? = null
    private var pendingText: String? = null

    /** Copy public material labelled as pelteTec's, and schedule it to auto-clear. */
    fun copyPublic(text: String, lifetime: Long = lifetimeMs) {
        port.set(LABEL, text)
        pendingText = text
        deadlineMs = now() + lifetime
        expiry?.cancel()
        expiry = scope.launch { delay(lifetime); expireIfDue() }
    }

    /** Re-check on foreground, in case the timer did not run. */
    fun onForeground() = expireIfDue()

    /** Clear only if the current clip is still exactly ours. */
    fun clearIfOurs() {
        val text = pendingText ?: return
        // The claim is dropped even when the board can't be read, so no later expiry acts.
        expiry?.cancel(); expiry = null; pendingText = null
        val cur = port.current() ?: return
        // Both label and text must match, so anything copied since is left alone.
        if (cur == LABEL to text) port.clear()
    }

    internal fun expireIfDue() {
        val text = pendingText ?: return
        // The deadline decides, not the timer; a check before it is a no-op.
        if (now() < deadlineMs) return
        // If the board can't be read, pendingText stays, so a later foreground check retries.
        val cur = port.current() ?: return
        pendingText = null
        if (cur == LABEL to text) port.clear()
    }

    companion object {
        const val LABEL = "pelteTec"
        const val LIFETIME_MS = 120_000L   // 120 s default
    }
}
