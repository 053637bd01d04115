package net.peltetec.client.service

/**
 * A lazily opened, cached handle: the first [get] opens it and later calls
 * share it. [closeForWipe] fences the handle so it cannot be re-created
 * (get throws) until [reopen] is called.
 */
class Reopenable<T>(
    private val open: () -> T,
    /** Closes a handle on the wipe path; defaults to [closer]. */
    private val wipeCloser: ((T) -> Unit)? = null,
    /** Closes one handle. */
    private val closer: (T) -> Unit,
) {
    private var current: T? = null
    private var fenced = false

    @Synchronized
    fun get(): T {
        // Throws while fenced even if no handle was ever opened.
        if (fenced) throw ClosedForWipeException()
        return current ?: open().also { current = it }
    }

    /** The live handle ONLY if already open — lets a reader fall back without creating one. */
    @Synchronized
    fun peek(): T? = current

    /** Drops and closes the cached handle, if any. */
    @Synchronized
    fun close() {
        val c = current ?: return
        // Cleared before closing, so a throwing closer never leaves a closed handle cached.
        current = null
        closer(c)
    }

    /** Wipe-path close: fence + close + cache-clear as ONE step; no reopening until [reopen]. */
    @Synchronized
    fun closeForWipe() {
        // The fence is set before the early return, so it applies even when nothing is open.
        fenced = true
        val c = current ?: return
        current = null
        (wipeCloser ?: closer)(c)
    }

    /** Lifts the fence set by [closeForWipe]. */
    @Synchronized
    fun reopen() {
        // Opens nothing; the next get() creates a fresh handle.
        fenced = false
    }

    val closedForWipe: Boolean
        @Synchronized get() = fenced
}
