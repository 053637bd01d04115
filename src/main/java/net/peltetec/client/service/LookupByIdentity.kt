package net.peltetec.client.service

import java.util.concurrent.CancellationException

// Returns null when the request row is absent or the lookup fails; cancellation propagates.
internal suspend fun RequestService.lookupByIdentity(identity: String): PendingRequest? {
    return try {
        // Both queries use the lowercased identity as key.
        val key = identity.lowercase()
        val entity = dao.byIdentity(key) ?: return null
        val rowId = dao.rowIdOf(key)
        // A missing row id becomes 0L.
        toModel(entity, rowId ?: 0L)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
