package net.peltetec.client.service.media

import kotlin.math.abs

/**
 * Per-bar peak reduction over the mono PCM stream.
 *
 * Every sample falls into exactly one of [bars] slots and a slot only ever
 * takes `max`, so the reading is a fixed, small float array no matter how long
 * the audio runs.
 *
 * Levels are `peak / sampleMax`; gain is not normalized away, so a whisper
 * keeps its relative shape but stays quiet.
 */
class WaveformReducer(
    barCount: Int,
    expectedSamples: Int,
) {
    private val bars = barCount.coerceAtLeast(1)
    /**
     * e.g. 88_200 expected samples over 100 bars gives 882 per bar; at least 1 for empty or very
     * short input.
     */
    private val perBar = (expectedSamples / bars).coerceAtLeast(1)
    private val peaks = FloatArray(this.bars)
    private var index = 0

    /** Consume the first [count] valid samples of a 16-bit PCM buffer. */
    fun add(
        samples: ShortArray,
        count: Int,
    ) {
        val n = minOf(count, samples.size)
        for (i in 0 until n) addOne(samples[i].toFloat() / Short.MAX_VALUE)
    }

    fun addOne(sample: Float) {
        // Samples beyond the expected count all fold into the last bar instead of overflowing.
        val slot = minOf(index / perBar, bars - 1)
        peaks[slot] = maxOf(peaks[slot], minOf(1f, abs(sample)))
        index++
    }

    /** Normalized bar levels in [0, 1], or null if no audio was ever decoded. */
    fun levels(): List<Float>? = if (index == 0) null else peaks.toList()
}
