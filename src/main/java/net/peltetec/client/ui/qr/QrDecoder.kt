package net.peltetec.client.ui.qr

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * The ZXing QR decoder.
 *
 * Stateless and configured for QR-only decoding via [DecodeHintType.POSSIBLE_FORMATS], with
 * [DecodeHintType.TRY_HARDER] enabled. Binarization is [HybridBinarizer].
 *
 * When the full frame does not read, [decode] retries 2×2- and 3×3-averaged frames, as long as
 * the downscaled frame stays at least [MIN_RETRY_SIDE] pixels on each side.
 */
object QrDecoder {

    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    private const val MIN_RETRY_SIDE = 200

    /**
     * Decodes a luminance frame into text, or null if no QR code is present. [rowStride] is the byte
     * distance between rows; a tightly packed frame passes `rowStride == width` (the default).
     */
    fun decode(luminance: ByteArray, width: Int, height: Int, rowStride: Int = width): String? {
        // Rows may not overlap: a stride below width would make each row read into the next.
        if (width <= 0 || height <= 0 || rowStride < width) return null
        // PlanarYUVLuminanceSource reads (height-1)*rowStride + width bytes; a shorter buffer is
        // malformed input.
        if (luminance.size < (height - 1) * rowStride + width) return null
        read(luminance, width, height, rowStride)?.let { return it }
        // Retry the same source scaled down by a factor×factor average, which shrinks a
        // too-large code.
        for (factor in 2..3) {
            val scaledW = width / factor
            val scaledH = height / factor
            // For example, 500×400 gives 250×200 at factor 2 but 166×133 at factor 3, so the loop
            // stops. Factor 3 is always smaller, hence break rather than continue.
            if (scaledW < MIN_RETRY_SIDE || scaledH < MIN_RETRY_SIDE) break
            val out = ByteArray(scaledW * scaledH)
            // Each sum is at most 9 × 255 = 2295, well inside Int.
            val count = factor * factor
            for (dy in 0 until scaledH) {
                for (dx in 0 until scaledW) {
                    var sum = 0
                    for (yy in 0 until factor) {
                        // Stays in bounds: the last row read is below height and the last column
                        // below width, which the size check covers.
                        val row = (dy * factor + yy) * rowStride + dx * factor
                        for (xx in 0 until factor) sum += luminance[row + xx].toInt() and 0xFF
                    }
                    // /count is inside [0,255], so the narrowing is lossless.
                    out[dy * scaledW + dx] = (sum / count).toByte()
                }
            }
            // The averaged buffer is tightly packed, so its stride is its width.
            read(out, scaledW, scaledH, scaledW)?.let {
                return it
            }
        }
        return null
    }

    /** One zxing attempt over a luminance buffer; null when no QR code reads. */
    private fun read(luminance: ByteArray, width: Int, height: Int, rowStride: Int): String? = try {
        // dataWidth is rowStride and the crop is width wide, so row padding is never read.
        val source = PlanarYUVLuminanceSource(luminance, rowStride, height, 0, 0, width, height, false)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
    } catch (_: ReaderException) {
        null
    } catch (_: RuntimeException) {
        // Untrusted camera-derived input: an unexpected exception must not crash the caller.
        null
    }
}
