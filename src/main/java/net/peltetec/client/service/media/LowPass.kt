package net.peltetec.client.service.media

import kotlin.math.PI
import kotlin.math.exp

/**
 * One-pole low-pass ahead of the waveform's peak reduction: without it a click or hiss above the
 * speech band would set a bar's peak. The cutoff, [CUTOFF_HZ], keeps the speech band.
 */
class LowPass(sampleRate: Int) {
    private val alpha = (1.0 - exp(-2.0 * PI * CUTOFF_HZ / sampleRate.coerceAtLeast(1))).toFloat()
    private var last = 0f

    fun filter(sample: Float): Float {
        last += alpha * (sample - last)
        return last
    }

    private companion object {
        const val CUTOFF_HZ = 4_000.0
    }
}
