package net.peltetec.client.service

// Runs the fallback only if the epoch has not moved since it was armed.
internal suspend fun SessionRecovery.armedFallback(decidedIn: Long, contactId: String, token: Long) {
    // A moved epoch means a newer decision replaced this one, so nothing runs.
    if (epoch == decidedIn) fallbackDue(contactId, token)
}
