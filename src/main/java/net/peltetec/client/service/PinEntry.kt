/*
 * Holds a pinned peer's keys, key version and optional device pin.
 */
package net.peltetec.client.service

data class PinEntry(
    val identity: String,
    val agreement: String,
    val kem: String?,
    val keyVersion: Int,
    val device: DevicePin?,
) {
    /**
     * Constant text keeps key fields out of logs.
     */
    override fun toString() = "PinEntry(redacted)"
}
