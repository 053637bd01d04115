package net.peltetec.client.service.call.video

/** A thermal-level source. */
interface ThermalSource {
    /** Current thermal level. */
    fun level(): Int

    /** Subscribe to level changes; returns a closeable handle. */
    fun listen(cb: (Int) -> Unit): AutoCloseable
}
