/*
 * Signs bytes with the device key store; the result is nullable, so callers must handle null.
 */
package net.peltetec.client.service

import net.peltetec.client.service.keys.DeviceKeyStore

class DispatcherSign(private val keyStore: DeviceKeyStore) : (ByteArray) -> ByteArray? {
    override fun invoke(data: ByteArray) = keyStore.sign(data)
}
