package net.peltetec.client.service.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.MediaMemory
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaVault

/**
 * The reader for voice notes, in the shape of [Thumbnails].
 *
 *  - [info]: METADATA. May decode, so it runs off the main thread; a note with a
 *    usable duration is written into [MediaMemory.voiceInfo].
 *  - [playable]: whether a note may be handed to the player at all.
 */
class VoiceNotes(
    private val vaultOf: () -> MediaVault,
    private val memory: MediaMemory,
    private val player: () -> VoicePlayer,
    private val wipeOwed: () -> Boolean = { false },
    private val checks: MediaChecks = AndroidMediaChecks,
) {
    /**
     * @param needBars also derive the waveform.
     * Returns the computed figures — null only when a wipe is owed or the bytes are
     * gone. An undecodable duration reads as 0 and is not cached.
     */
    suspend fun info(m: ChatMessage, needBars: Boolean): MediaMemory.VoiceInfo? =
        withContext(Dispatchers.IO) {
            if (wipeOwed()) return@withContext null
            // The generation is taken before reading the vault, so putVoiceIf drops a result that
            // finished after the generation changed.
            val gen = memory.generation
            val bytes = vaultOf().read(m.contactId, m.id, MediaExt.VOICE) ?: return@withContext null
            try {
                val duration = checks.voiceDurationMs(bytes)
                // Waveform bars that fail to decode fall back to Waveform.flat, so a caller asking
                // for bars always gets some.
                val levels = if (needBars) checks.voiceLevels(bytes) ?: Waveform.flat else null
                // A failed duration decode becomes 0. The range check below then keeps it out of
                // the cache, so a later call retries the decode. Without bars asked for, the info
                // holds none.
                val info = MediaMemory.VoiceInfo(duration ?: 0L, levels ?: emptyList())
                // Only durations from 1 ms to 5 minutes are cached.
                if (duration != null && duration in 1L..300_000L) {
                    memory.putVoiceIf(m.id, info, gen)
                }
                info
            } finally {
                // The bytes are zeroed on every path, including when a decode throws.
                bytes.fill(0)
            }
        }

    /**
     * Preview-gated [info]: with `Download media automatically` OFF it does nothing
     * until the note was opted into ([PreviewGate.decodes]); an already cached entry
     * counts as opted in.
     */
    suspend fun infoIfAllowed(m: ChatMessage, needBars: Boolean, autoPreviews: Boolean): MediaMemory.VoiceInfo? =
        if (PreviewGate.decodes(m.isFromMe, autoPreviews, memory.voiceInfo[m.id] != null)) info(m, needBars) else null

    /**
     * Whether this note may be handed to the player.
     *
     * Own notes always may; an inbound one needs a duration from 1 ms to 5 minutes,
     * taken from the cache or, failing that, from the bytes.
     */
    fun playable(m: ChatMessage, data: ByteArray): Boolean {
        if (m.isFromMe) return true
        val cached = memory.voiceInfo[m.id]?.durationMs
        // A cached in-range duration skips a second decode of the bytes.
        if (cached != null && cached in 1L..300_000L) return true
        val d = checks.voiceDurationMs(data) ?: return false
        return d in 1L..300_000L
    }

    /** Read the note and hand it to the player. False when a wipe is owed or the
     *  note is gone or refused. */
    suspend fun play(m: ChatMessage): Boolean {
        // The generation is read before the vault read and handed to the player with the bytes.
        val gen = memory.generation
        var data: ByteArray? = null
        try {
            withContext(Dispatchers.IO) {
                if (!wipeOwed()) {
                    data = vaultOf().read(m.contactId, m.id, MediaExt.VOICE)?.let { bytes ->
                        // A refused note is zeroed here, on the IO thread, before
                        // anything is handed to the player.
                        if (!MediaGate.voice(bytes) || !playable(m, bytes)) {
                            bytes.fill(0)
                            null
                        } else bytes
                    }
                }
            }
            val bytes = data ?: return false
            // The player owns the bytes from here on.
            data = null
            player().play(m.id, bytes, gen)
            return true
        } finally {
            // This covers a read that completed before withContext threw, for example on
            // cancellation.
            data?.fill(0)   // the note carries the user's real voice
        }
    }
}
