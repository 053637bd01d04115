package net.peltetec.client.util

import java.util.concurrent.CancellationException

/**
 * Contain a failure to the operation that hit it. `CancellationException` is
 * rethrown (the enclosing coroutine must still cancel); anything else yields
 * `fallback` and, if given, a warning with [log].
 */
inline fun <T> contained(fallback: T, log: LogEvent? = null, block: () -> T): T = try {
    block()
} catch (pass: CancellationException) {
    // Caught before Exception, so a cancellation is never turned into the fallback.
    throw pass
} catch (unused: Exception) {
    // Only Exception is contained; an Error still propagates.
    if (log != null) RLog.w(log)
    fallback
}
