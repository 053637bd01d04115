package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.MediaMemory
import net.peltetec.client.service.media.VoiceNotes
import net.peltetec.client.service.media.VoicePlayer

/** Plays the note and marks it unplayable if that fails, otherwise loads its info if still
 *  missing; then seeks if it is the playing note. The starting flag is cleared either way. */
internal suspend fun playAndSeek(
    voiceNotes: VoiceNotes,
    message: ChatMessage,
    recorded: List<Float>?,
    voicePlayer: VoicePlayer,
    fraction: Float,
    unplayable: MutableState<Boolean>,
    info: MutableState<MediaMemory.VoiceInfo?>,
    starting: MutableState<Boolean>,
) {
    try {
        if (!voiceNotes.play(message)) {
            unplayable.value = true
        } else if (info.value == null) {
            info.value = voiceNotes.info(message, recorded == null)
        }
        // Seeks only when this note is the one now playing, so another note's playhead is not
        // moved.
        if (voicePlayer.playingId.value == message.id) voicePlayer.seekTo(fraction)
    } finally {
        // Runs even if play throws or the coroutine is cancelled, so the starting flag is never
        // left set.
        starting.value = false
    }
}
