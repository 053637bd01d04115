/*
 * Encodes text as a QR code, first as a module matrix and then as a square black-and-white bitmap
 * scaled from that matrix. The bitmap function depends on the matrix function and returns null
 * whenever the matrix function does.
 */
package net.peltetec.client.ui.qr

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrEncoder {
    /**
     * These are the base hints. The error-correction entry is replaced on every attempt in the
     * loop below. The margin of 4 is a quiet zone counted in modules and is included in the matrix
     * size.
     */
    private val hints: Map<EncodeHintType, Any> = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.MARGIN to 4,
    )

    fun matrix(text: String): BitMatrix? {
        // Tries level M first and falls back to L, which holds more data. If both levels throw,
        // the result is null. Passing a size of 0 by 0 makes the writer return its smallest
        // matrix.
        for (ec in listOf(ErrorCorrectionLevel.M, ErrorCorrectionLevel.L)) {
            try {
                return QRCodeWriter().encode(
                    text, BarcodeFormat.QR_CODE, 0, 0,
                    hints + (EncodeHintType.ERROR_CORRECTION to ec),
                )
            } catch (_: WriterException) {
            } catch (_: IllegalArgumentException) {
            }
        }
        return null
    }

    fun bitmap(text: String, sizePx: Int): Bitmap? {
        val m = matrix(text) ?: return null
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        for (y in 0 until sizePx) {
            for (x in 0 until sizePx) {
                // Nearest-neighbour scaling maps each pixel to a module. For example, a 29-module
                // matrix drawn at 290 px sends x=145 to 145*29/290 = module 14.
                val mx = x * m.width / sizePx
                val my = y * m.height / sizePx
                bmp.setPixel(x, y, if (m.get(mx, my)) Color.BLACK else Color.WHITE)
            }
        }
        return bmp
    }
}
