package net.peltetec.client.core

/**
 * The native boundary's event sink, implemented by [CoreEventDispatcher].
 */
interface CoreEventHandler {
    /**
     * CoreEventDispatcher's implementation never lets an error escape this callback.
     */
    fun onEvent(kind: Int, json: String)
    fun signWithDeviceKey(message: ByteArray): ByteArray?
    fun writeStateRecord(recordKey: String, sealed: ByteArray?): Int
}
