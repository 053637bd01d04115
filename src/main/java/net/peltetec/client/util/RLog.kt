package net.peltetec.client.util

import android.util.Log
import net.peltetec.client.core.CoreError

/**
 * Structured rLog → Android Log. An event carries only a classification (LogEvent) plus an
 * optional stable code (CoreError).
 */
object RLog {
    private const val TAG = "pelteTec"

    fun i(event: LogEvent) {
        Log.i(TAG, event.text)
    }

    fun w(event: LogEvent, code: CoreError? = null) {
        // Only the error's code is appended; without one the warning is just the event text.
        val suffix = code?.let { " (code ${it.code})" } ?: ""
        Log.w(TAG, event.text + suffix)
    }

    fun d(@Suppress("UNUSED_PARAMETER") event: LogEvent) { /* debug output is not emitted */ }
}
