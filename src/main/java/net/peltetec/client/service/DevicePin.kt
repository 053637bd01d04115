package net.peltetec.client.service

/** Remembered per-contact device-key record: the device key, its hardware flag and its signature. */
data class DevicePin(val dk: String, val hardware: Boolean, val dks: String) {
    /**
     * Keeps the key and signature out of logs and string templates.
     */
    override fun toString() = "DevicePin(redacted)"
}
