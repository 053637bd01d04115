package net.peltetec.client.service

import net.peltetec.client.service.keys.DeviceKeyStore

// Wipe step that deletes the device keys; reports whether the delete succeeded.
internal class WipeDeviceKeys(private val keyStore: DeviceKeyStore) : () -> Boolean {
    /**
     * A failed delete returns false rather than throwing, so callers must check it.
     */
    override fun invoke(): Boolean = keyStore.delete()
}
