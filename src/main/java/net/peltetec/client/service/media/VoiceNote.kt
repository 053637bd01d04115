package net.peltetec.client.service.media

import java.util.Locale

import kotlin.math.sqrt

/**
 * The recorder's pure decisions and recording constants.
 */
object VoiceNote {
    /** Recorded format: AAC in MP4. */
    const val MIME = "audio/mp4"
    /**
     * The file extension matches MIME; SAMPLE_RATE, CHANNELS and BIT_RATE give 44.1 kHz mono at 64
     * kbit/s.
     */
    const val EXT = "m4a"
    const val SAMPLE_RATE = 44100
    const val CHANNELS = 1
    const val BIT_RATE = 64000

    /** Hard ceiling on a recording's length. */
    const val MAX_DURATION_MS = 60_000L

    /** Minimum recording length. */
    const val MIN_DURATION_MS = 1_000L

    /** Meter cadence while held (the pulse + duration readout). */
    const val LEVEL_INTERVAL_MS = 100L

    /**
     * Linear level 0..1 from a dB reading, mapped over a 60 dB window and a
     * square-root curve, so the normal speaking range animates the pulse instead of
     * living in the bottom few percent of a linear mapping. NaN reads as silence.
     */
    fun level(db: Float): Float {
        if (db.isNaN()) return 0f
        // Worked values: -60 dB or below gives 0, -15 dB gives sqrt(0.75) ≈ 0.87, and 0 dB gives
        // 1. Only the lower end is clamped.
        return sqrt(((db + 60.0) / 60.0).coerceAtLeast(0.0)).toFloat()
    }

    /** The floor [powerDb] returns for an empty or silent buffer. */
    const val SILENCE_DB = -160f

    /**
     * RMS power in dBFS of one PCM buffer, never below [SILENCE_DB].
     * [sumOfSquares] is the sum of the squared samples, [count] how many there were.
     */
    fun powerDb(sumOfSquares: Double, count: Int): Float {
        if (count <= 0 || sumOfSquares <= 0.0) return SILENCE_DB
        val mean = sumOfSquares / count
        // 32768 is full scale for 16-bit PCM. An RMS of 3276.8 gives 20·log10(0.1) = -20 dBFS.
        return (20.0 * Math.log10(sqrt(mean) / 32768.0))
            .coerceAtLeast(SILENCE_DB.toDouble()).toFloat()
    }

    /** m:ss with the leading minute un-padded — "0:03", "1:23", "12:05". */
    fun duration(ms: Long): String {
        // The sub-second part is truncated, so 83_999 ms reads "1:23". A negative value reads
        // "0:00".
        val s = (ms.coerceAtLeast(0L) / 1000).toInt()
        return "%d:%02d".format(Locale.ROOT, s / 60, s % 60)
    }

    /**
     * Whether a recording may start. [granted]: the mic permission is held.
     * [holdStillActive]: the gesture has not ended. [keysRejected]: the keys for
     * this exchange were rejected.
     */
    fun mayStart(granted: Boolean, holdStillActive: Boolean, keysRejected: Boolean): Boolean =
        granted && holdStillActive && !keysRejected
}
