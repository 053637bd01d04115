/*
 * Returns a deferred action that unpins the given key in core once invoked.
 */
package net.peltetec.client.service

internal fun ContactService.unpinNewKey(newKey: String): () -> Unit = {
    core.unpinPeerKey(newKey)
}
