/*
 * Finishes the active session and returns its bytes, or null if finishing throws.
 */
package net.peltetec.client.service.media

internal suspend fun finishRecording(active: VoiceRecorder.Active): ByteArray? = runCatching {
    active.session.finish()
}.getOrNull()
