/*
 * Discards the session held by the given active recording.
 */
package net.peltetec.client.service.media

internal suspend fun discardCancelledSession(active: VoiceRecorder.Active) {
    active.session.discard()
}
