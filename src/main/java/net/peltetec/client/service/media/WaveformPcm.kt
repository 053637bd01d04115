/*
 * Smooths each decoded mono sample through LowPass, then feeds it into a WaveformReducer sized by
 * the sample count implied by rate and duration.
 */
package net.peltetec.client.service.media

/**
 * [WaveformReducer] fed through [LowPass].
 */
class WaveformPcm(sampleRate: Int, bars: Int, durationUs: Long) {
    private val lowPass = LowPass(sampleRate)
    /**
     * Expected samples are duration times rate; for example, 2,000,000 µs at 16,000 Hz gives
     * 32,000.
     */
    private val reducer =
        WaveformReducer(
            barCount = bars,
            expectedSamples = (durationUs * sampleRate / 1_000_000L).toInt(),
        )

    var count: Long = 0
        private set

    fun add(sample: Float) {
        reducer.addOne(lowPass.filter(sample))
        ++count
    }

    fun levels(): List<Float>? = reducer.levels()
}
