package net.peltetec.client.service.media

import android.graphics.Bitmap

/**
 * The checks and re-encodes media goes through before it is stored or shown; [AndroidMediaChecks]
 * is the platform's.
 */
interface MediaChecks {
    fun compressPhoto(original: ByteArray): ByteArray?

    /** A re-encoded copy of an accepted image, never the input array. */
    fun acceptImage(data: ByteArray): ByteArray?

    /** The same array back when the voice clip is accepted. */
    fun acceptVoice(data: ByteArray): ByteArray?
    fun thumbnail(data: ByteArray, maxEdge: Int): Bitmap?
    fun voiceDurationMs(data: ByteArray): Long?
    fun voiceLevels(data: ByteArray): List<Float>?
}
