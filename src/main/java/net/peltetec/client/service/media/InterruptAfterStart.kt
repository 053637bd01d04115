/*
 * Interrupts the recorder for a token, passing a lambda that reads the shared session reference
 * only when it runs.
 */
package net.peltetec.client.service.media

import kotlin.jvm.internal.Ref

internal suspend fun interruptAfterStart(
    recorder: VoiceRecorder,
    token: Long,
    session: Ref.ObjectRef<RecordingSession?>,
) {
    recorder.interrupt(token) { session.element }
}
