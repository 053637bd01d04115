/*
 * Discards a bare recording session directly, with no Active wrapper.
 */
package net.peltetec.client.service.media

internal suspend fun discardItSession(session: RecordingSession) {
    session.discard()
}
