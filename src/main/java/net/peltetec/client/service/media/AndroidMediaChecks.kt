package net.peltetec.client.service.media

import android.graphics.Bitmap

/**
 * [MediaChecks] delegating to the platform implementations: [PhotoPrep] and [IncomingImage]
 * (re-encode/strip) for images, [IncomingVoice] for audio, and [Waveform] for levels.
 */
internal object AndroidMediaChecks : MediaChecks {
    /**
     * Each method forwards to its delegate unchanged, null results included.
     */
    override fun compressPhoto(original: ByteArray): ByteArray? =
        PhotoPrep.compressed(original)

    /**
     * Accepted images come back as re-encoded bytes, never the input array.
     */
    override fun acceptImage(data: ByteArray): ByteArray? = IncomingImage.accept(data)

    /**
     * Accepted voice clips come back as the same array that was passed in.
     */
    override fun acceptVoice(data: ByteArray): ByteArray? = IncomingVoice.accept(data)

    override fun thumbnail(data: ByteArray, maxEdge: Int): Bitmap? =
        IncomingImage.downsampled(data, maxEdge)

    override fun voiceDurationMs(data: ByteArray): Long? = IncomingVoice.durationMs(data)

    override fun voiceLevels(data: ByteArray): List<Float>? = Waveform.levels(data)
}
