package net.peltetec.client.ui.chat

/**
 * The pure math behind the waveform, extracted so the sizing is verifiable without a Compose
 * surface. The bar count follows from the width the waveform was handed, [resample] fits the
 * levels to that count, and [stretch] fits them to the full range for display.
 */
internal object WaveformBars {

    /** Bar width and the gap after it, in dp — what the geometry below divides the footprint by. */
    const val BAR = 3f
    /**
     * With these values, a 100 dp width fits floor(102 / 5) = 20 bars: 20*3 + 19*2 = 98 dp.
     */
    const val GAP = 2f

    /** A bar's minimum height, in dp, so the run reads as a waveform even in silence. */
    const val MIN_HEIGHT = 3f

    /** N bars of a constant pitch across [width] dp: N*[BAR] + (N-1)*[GAP] <= width. */
    fun count(width: Float): Int = maxOf(1, kotlin.math.floor((width + GAP) / (BAR + GAP)).toInt())

    /**
     * Max-pools [levels] down to [count]. Max, not mean: a mean flattens the very spikes a waveform
     * exists to show.
     */
    fun resample(levels: List<Float>, count: Int): List<Float> {
        if (levels.isEmpty() || count <= 0) return emptyList()
        return List(count) { i ->
            val start = i * levels.size / count
            // When count exceeds levels.size, a slot's range would be empty, so each bar takes at
            // least one level. For 2 levels and 4 bars, the starts are 0, 0, 1, 1.
            val end = maxOf(start + 1, (i + 1) * levels.size / count)
            var peak = levels[start]
            for (j in start + 1 until end) if (levels[j] > peak) peak = levels[j]
            peak
        }
    }

    /**
     * Fits a level set to the range [FLOOR]..1, for display only.
     *
     * Below [FLAT_SPREAD] it draws nothing rather than stretching: a noise floor spread to the top
     * is worse than a blank.
     */
    fun stretch(levels: List<Float>): List<Float> {
        if (levels.isEmpty()) return emptyList()
        val mn = levels.min()
        val spread = levels.max() - mn
        // A flat set would also divide by zero below. Its all-zero result is lifted to MIN_HEIGHT
        // by height().
        if (spread < FLAT_SPREAD) return List(levels.size) { 0f }
        // Example: for levels 0.2..0.6, 0.2 maps to 0.12, 0.4 to 0.56, and 0.6 to 1.0.
        return levels.map { FLOOR + (it - mn) * (1f - FLOOR) / spread }
    }

    /** A bar's drawn height, off the height the box actually has. */
    fun height(fraction: Float, area: Float): Float = maxOf(MIN_HEIGHT, fraction * area)

    /** Whether bar [index] falls under the played position, measured off the bar's centre. */
    fun played(index: Int, progress: Float, width: Float): Boolean =
        index * (BAR + GAP) + BAR / 2f < progress * width

    /** Under this spread the row is noise, and noise is not a waveform. */
    private const val FLAT_SPREAD = 0.05f

    /** The lowest stretched level, so the quietest bar still shows. */
    private const val FLOOR = 0.12f
}
