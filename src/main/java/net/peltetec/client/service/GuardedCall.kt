package net.peltetec.client.service

import java.util.concurrent.CancellationException
import net.peltetec.client.model.ContactCard

// Runs [action] for the normalized identity key while holding [lock]. Returns null when the
// identity has no normalized key, [failure] when locking or the action throws; the lock is
// always released once held. Cancellation propagates.
internal suspend fun RequestService.guardedCall(
    identity: String,
    failure: String,
    action: suspend (String) -> String,
): String? {
    // An identity without a normalized key returns null before the lock is taken.
    val key = ContactCard.normalizedKey(identity) ?: return null
    return try {
        lock.lock()
        try {
            action(key)
        } finally {
            lock.unlock()
        }
    } catch (e: CancellationException) {
        // Rethrown first so cancellation is not reported as [failure].
        throw e
    } catch (_: Exception) {
        failure
    }
}
