package net.peltetec.client.service

/** Restores the stored device pin, if there is one. */
internal class RestoreDevicePin(
    private val storedDevice: DevicePin?,
    private val service: ContactService,
    private val ik: String,
) : () -> Unit {
    override fun invoke() {
        // A null storedDevice makes this a no-op; nothing is pinned.
        storedDevice?.let { service.core.pinDeviceKey(ik, it.dk, it.hardware, it.dks) }
    }
}
