/*
 * Holds fixed English strings for voice-note controls, microphone permission prompts and spoken
 * announcements as compile-time constants, so any caller reads them directly with no instance or
 * setup.
 */
package net.peltetec.client.model

/**
 * Accessibility copy for the voice-note surface.
 */
object VoiceCopy {
    const val holdHint = "Hold to record, release to send"
    const val slideToCancel = "Slide to cancel"
    const val record = "Record voice note"
    const val send = "Send voice note"
    const val pause = "Pause voice message"
    const val discard = "Discard voice note"
    const val play = "Play voice message"
    const val position = "Voice message position"
    const val micRationale = "pelteTec uses the microphone to record voice messages."
    const val micDenied = "Microphone access is off. You can turn it on in Settings."
    const val allowMic = "Allow microphone"
    const val openSettings = "Open Settings"
    const val announceRecording = "Recording"
    const val announceDiscarded = "Voice note discarded"

    /**
     * Built at call time because it embeds the caller's already formatted duration text, which a
     * const cannot hold.
     */
    fun announceSent(duration: String) = "Voice note, $duration"
}
