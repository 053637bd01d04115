/*
 * Discards the given session, and failures here are not caught.
 */
package net.peltetec.client.service.media

internal suspend fun discardStartedSession(session: RecordingSession) {
    session.discard()
}
