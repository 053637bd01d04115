/*
 * Returns the result of DeviceKeyStore.loadOrCreate, a nullable Public, through a no-argument
 * function type.
 */
package net.peltetec.client.service

import net.peltetec.client.service.keys.DeviceKeyStore

class OwnCardLoadOrCreate(private val keyStore: DeviceKeyStore) : () -> net.peltetec.client.service.keys.DeviceKeyStore.Public? {
    override fun invoke() = keyStore.loadOrCreate()
}
