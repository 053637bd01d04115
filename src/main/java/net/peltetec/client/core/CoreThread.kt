package net.peltetec.client.core

import android.os.Looper

import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Internal caller-thread guard for the blocking core FFI.
 *
 * A core call made on Android's main thread is a latency-visible misuse of a
 * blocking API. [strict] makes it an actionable failure; otherwise a
 * diagnostic is logged and the call goes ahead.
 */
object CoreThread {
    // --- Strict-mode switch ------------------------------------------------

    /**
     * Make a guarded call on Android's main thread fatal instead of logged.
     */
    @Volatile
    internal var strict: Boolean = false

    /**
     * True when the calling thread is Android's main thread. Replaceable so
     * the check can be driven without a Looper.
     */
    @Volatile
    internal var isMainThread: () -> Boolean = {
        Looper.getMainLooper()?.isCurrentThread == true
    }

    /**
     * Guard a call into the core FFI. Logs a diagnostic when on the main
     * thread, throwing instead when [strict] is set.
     */
    fun check() {
        // The default check is false when there is no main Looper, so the guard does nothing off
        // Android.
        if (isMainThread()) {
            // In strict mode this throws before logging, so no diagnostic is written.
            if (strict) throw IllegalStateException(
                "peltetec core called on the main thread"
            )
            // Outside strict mode the core call goes ahead after this warning.
            RLog.w(LogEvent.CORE_ON_MAIN_THREAD)
        }
    }
}
