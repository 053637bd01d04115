package net.peltetec.client.service.media

import android.graphics.Bitmap

/**
 * The platform image policy: bounded decoding (downsampled, pixel-capped) and re-encoding,
 * so the stored/displayed/sent bytes are a freshly produced, metadata-stripped JPEG.
 */
internal object IncomingImage {
    /** Longest edge of the stored image. */
    const val MAX_STORED_EDGE = 2048

    /** Pixel cap handed to [PhotoPrep]'s decode. */
    const val MAX_PIXELS = 16_777_216L

    /**
     * JPEG quality (0..100) used for every re-encode.
     */
    const val QUALITY = 85

    /**
     * Returns null when the gate rejects the data, decoding fails, or encoding or stripping fails.
     */
    fun accept(data: ByteArray, maxPixels: Long = MAX_PIXELS, maxEdge: Int = MAX_STORED_EDGE): ByteArray? {
        val bmp = downsampled(data, maxEdge, maxPixels) ?: return null
        return try {
            // Re-encode (never the original bytes) and strip the optional segments of the
            // encoded JPEG.
            JpegStrip.encodeJpegStripped(bmp, QUALITY)
        } finally {
            // The decoded bitmap is wiped whether encoding succeeds, fails, or throws.
            PhotoPrep.wipe(bmp)
        }
    }

    fun downsampled(data: ByteArray, maxEdge: Int, maxPixels: Long = MAX_PIXELS): Bitmap? =
        if (MediaGate.photo(data)) {
            PhotoPrep.decodeUpright(data, maxEdge, maxPixels)
        } else {
            null
        }
}
