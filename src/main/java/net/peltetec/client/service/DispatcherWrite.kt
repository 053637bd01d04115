/*
 * Writes bytes, which may be null, under a key through StateRecordStore and returns the store's
 * Int result.
 */
package net.peltetec.client.service

import net.peltetec.client.service.storage.StateRecordStore

class DispatcherWrite(private val store: StateRecordStore) : (String, ByteArray?) -> Int {
    override fun invoke(key: String, bytes: ByteArray?) = store.write(key, bytes)
}
