package net.peltetec.client.service.media

/**
 * The normalized [BARS]-value bar heights for a voice note, computed entirely
 * on-device.
 *
 * Synchronous, bounded by a [DEADLINE_MS] wall-clock deadline (a malformed
 * stream must not wedge memory) — call from a background dispatcher.
 */
object Waveform {
    const val BARS = 100
    const val PLACEHOLDER_BARS = 40

    private const val DEADLINE_MS = 20_000L

    /** [count] pseudo-random bars on [0.25, 1.0] derived from [id]; never
     *  touches the audio. */
    fun placeholder(id: String, count: Int = PLACEHOLDER_BARS): List<Float> {
        // floorMod keeps a negative hash in 0..99, so every bar lands on [0.25, 0.9925]; e.g. -7
        // maps to 93, giving 0.93 * 0.75 + 0.25 = 0.9475.
        var h = id.hashCode()
        return List(count) { i ->
            h = h * 31 + i
            (Math.floorMod(h, 100) / 100f) * 0.75f + 0.25f
        }
    }

    /** The level profile of the voice note in [data], or null if it isn't an
     *  openable voice note. */
    fun levels(data: ByteArray, bars: Int = BARS): List<Float>? {
        var pcm: WaveformPcm? = null
        // A fresh WaveformPcm is built on every format report, so samples from before a format
        // change are dropped; if no format is ever reported, pcm stays null and the result is
        // null.
        val ok = decode(data, onFormat = { rate, us -> pcm = WaveformPcm(rate, bars, us) }, onSample = { pcm?.add(it) })
        return if (ok) pcm?.levels() else null
    }

    /**
     * Drive [onFormat] with the sample rate and exact duration (again on every
     * output format change) and [onSample] for every decoded mono sample scaled
     * to roughly [-1, 1]. Returns false (without invoking [onSample]) when [data]
     * is not an openable voice note, and false as well when decoding fails or
     * runs past the deadline.
     */
    fun decode(
        data: ByteArray,
        onFormat: (sampleRate: Int, durationUs: Long) -> Unit,
        onSample: (Float) -> Unit,
    ): Boolean {
        // The gate runs before any extractor or codec is created, so rejected data allocates
        // nothing.
        if (!MediaGate.voice(data)) return false
        val extractor = android.media.MediaExtractor()
        var codec: android.media.MediaCodec? = null
        return try {
            extractor.setDataSource(ByteArrayMediaSource(data))
            val track = IncomingVoice.aacTrack(extractor) ?: return false
            val format = extractor.getTrackFormat(track)
            // The duration is required because the expected sample count, and so the samples per
            // bar, are derived from it.
            if (!format.containsKey("durationUs")) return false
            val durationUs = format.getLong("durationUs")
            // Reject empty or longer-than-five-minute tracks.
            if (durationUs <= 0 || durationUs > 300_000_000L) return false
            extractor.selectTrack(track)
            val created = android.media.MediaCodec.createDecoderByType("audio/mp4a-latm")
            codec = created
            created.configure(format, null, null, 0)
            created.start()
            // At least 1 so the per-frame averaging below never divides by zero.
            var channels = 1.coerceAtLeast(format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT))
            onFormat(format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE), durationUs)
            var float = false

            val info = android.media.MediaCodec.BufferInfo()
            var sawInputEos = false
            val deadline = android.os.SystemClock.elapsedRealtime() + DEADLINE_MS
            while (android.os.SystemClock.elapsedRealtime() < deadline) {
                if (!sawInputEos) {
                    // Timeouts are in microseconds: 10_000 waits at most 10 ms per step.
                    val inIdx = created.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val buf = created.getInputBuffer(inIdx)!!
                        val n = extractor.readSampleData(buf, 0)
                        if (n < 0) {
                            // An empty buffer flagged end-of-stream tells the decoder input is
                            // done; the loop keeps draining until that flag comes back on output.
                            created.queueInputBuffer(inIdx, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true
                        } else {
                            created.queueInputBuffer(inIdx, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = created.dequeueOutputBuffer(info, 10_000)
                when {
                    // The decoder's real output channel count and encoding can differ from the
                    // container's, so both are re-read here.
                    outIdx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val out = created.outputFormat
                        channels = 1.coerceAtLeast(out.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT))
                        float = out.containsKey(android.media.MediaFormat.KEY_PCM_ENCODING) &&
                            out.getInteger(android.media.MediaFormat.KEY_PCM_ENCODING) ==
                            android.media.AudioFormat.ENCODING_PCM_FLOAT
                        onFormat(out.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE), durationUs)
                    }
                    outIdx >= 0 -> {
                        val out = created.getOutputBuffer(outIdx)
                        if (out != null && info.size > 0) {
                            // ByteBuffers default to big-endian; decoded PCM is in native order.
                            out.order(java.nio.ByteOrder.nativeOrder())
                            if (float) {
                                val fb = out.asFloatBuffer()
                                // Frames per buffer; a trailing partial frame is dropped.
                                val n = fb.remaining() / channels
                                for (i in 0 until n) {
                                    var sum = 0f
                                    for (c in 0 until channels) sum += fb.get(i * channels + c)
                                    onSample((sum / channels).coerceIn(-1f, 1f))
                                }
                            } else {
                                // 16-bit native PCM is what the AAC decoder emits by default.
                                val sb = out.asShortBuffer()
                                val n = sb.remaining() / channels
                                for (i in 0 until n) {
                                    var sum = 0
                                    for (c in 0 until channels) sum += sb.get(i * channels + c)
                                    // Dividing by 32767 lets -32768 reach just below -1, hence
                                    // "roughly".
                                    onSample((sum.toFloat() / channels) / Short.MAX_VALUE)
                                }
                            }
                        }
                        // Released even when empty, or the codec runs out of output buffers and
                        // stalls.
                        created.releaseOutputBuffer(outIdx, false)
                        if ((info.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return true
                    }
                }
            }
            // Reached only when the deadline passes before output end-of-stream.
            false
        } catch (e: Exception) {
            // A hostile or corrupt stream must not crash the app.
            false
        } finally {
            // Each step is guarded separately so a codec that never started, or a failed stop,
            // still lets the rest be released.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    /** A flat reading of [BARS] equal bars. */
    val flat = List(BARS) { 0.30f }
}
