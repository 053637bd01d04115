package net.peltetec.client.core

/**
 * The process's one [NativeCore]. The native library keeps a single client per process, so every
 * graph shares this instance; a second NativeCore is never built.
 */
object RealCore {
    private var sole: NativeCore? = null

    @Synchronized
    fun guardedSoleInstance(): CoreApi = sole ?: NativeCore().also { sole = it }
}
