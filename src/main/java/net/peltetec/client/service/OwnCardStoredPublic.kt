/*
 * Returns the result of DeviceKeyStore.storedPublic, a nullable Public, through a no-argument
 * function type.
 */
package net.peltetec.client.service

import net.peltetec.client.service.keys.DeviceKeyStore

class OwnCardStoredPublic(private val keyStore: DeviceKeyStore) : () -> net.peltetec.client.service.keys.DeviceKeyStore.Public? {
    override fun invoke() = keyStore.storedPublic()
}
