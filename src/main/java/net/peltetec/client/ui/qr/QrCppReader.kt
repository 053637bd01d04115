package net.peltetec.client.ui.qr

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import net.peltetec.client.util.QrInput
import zxingcpp.BarcodeReader

/**
 * QR decoder backed by zxing-cpp, configured for QR codes only.
 */
class QrCppReader {
    // Formats, then the first four boolean options; everything else keeps the library defaults.
    private val reader = BarcodeReader(
        BarcodeReader.Options(
            setOf(BarcodeReader.Format.QR_CODE),
            true,
            false,
            false,
            true,
        ),
    )

    /** Decodes a camera frame; null when no accepted code reads or the read fails. */
    fun read(image: ImageProxy): String? =
        try {
            // Only codes that QrInput.accept passes count, and the first accepted one wins. The
            // image is not closed here.
            reader.read(image).firstNotNullOfOrNull { QrInput.accept(it.text) }
        } catch (_: RuntimeException) {
            // Decoder failures read as no code rather than reaching the caller.
            null
        }

    /** Decodes a still image; null when no accepted code reads or the read fails. */
    fun read(bitmap: Bitmap): String? =
        try {
            // Same acceptance rule as the camera-frame path.
            reader.read(bitmap).firstNotNullOfOrNull { QrInput.accept(it.text) }
        } catch (_: RuntimeException) {
            null
        }
}
