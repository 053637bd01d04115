package net.peltetec.client.service.media

import android.media.MediaExtractor
import android.media.MediaFormat

/**
 * The platform voice policy: acceptance requires the first audio track to be AAC with a
 * non-zero duration within [MAX_MS]; the exact bytes pass through unchanged.
 */
internal object IncomingVoice {
    /** Maximum acceptable duration of an incoming voice message (5 min). */
    const val MAX_MS = 300_000L

    /** Index of the first audio track in [ex] when it is AAC, or null otherwise — i.e. a
     *  non-AAC message is rejected rather than played. */
    internal fun aacTrack(ex: MediaExtractor): Int? {
        // Tracks that declare no MIME type are skipped.
        for (i in 0 until ex.trackCount) {
            val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
            // Only the FIRST audio track decides.
            if (!mime.startsWith("audio/")) continue
            // A non-AAC first audio track rejects the clip, even if a later track is AAC.
            return if (mime == MediaFormat.MIMETYPE_AUDIO_AAC) i else null
        }
        return null
    }

    /** Duration in ms declared by the AAC track, or null when the clip isn't a readable AAC
     *  MP4 or declares no duration. */
    fun durationMs(data: ByteArray): Long? {
        // The gate runs before any extractor is created.
        if (!MediaGate.voice(data)) return null
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(ByteArrayMediaSource(data))
            val track = aacTrack(ex) ?: return null
            val us = ex.getTrackFormat(track)
                .takeIf { it.containsKey(MediaFormat.KEY_DURATION) }
                ?.getLong(MediaFormat.KEY_DURATION)
            // KEY_DURATION is in microseconds, and integer division truncates. For example,
            // 1,500,999 µs becomes 1500 ms, and anything under 1000 µs becomes 0.
            if (us == null) null else us / 1000
        } catch (_: Exception) {
            null
        } finally {
            // A failing release is swallowed, so it cannot replace the result.
            runCatching { ex.release() }
        }
    }

    /** Accepts when readable, non-zero, and within [maxMs]; the bytes pass through intact. */
    fun accept(data: ByteArray, maxMs: Long = MAX_MS): ByteArray? {
        val ms = durationMs(data) ?: return null
        // The range is inclusive: 300,000 ms is accepted, and 0 ms is rejected.
        return if (ms in 1..maxMs) data else null
    }
}
