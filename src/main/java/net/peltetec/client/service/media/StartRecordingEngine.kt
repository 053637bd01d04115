/*
 * Starts the recorder's engine with an interruption callback, and returns null if starting throws.
 */
package net.peltetec.client.service.media

internal suspend fun startRecordingEngine(
    recorder: VoiceRecorder,
    interrupted: () -> Unit,
): RecordingSession? = runCatching { recorder.engine.start(interrupted) }.getOrNull()
