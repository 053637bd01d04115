package net.peltetec.client.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import java.nio.ByteBuffer

/**
 * Builds the preview for a review-sheet thumbnail, decoding large photos at a reduced size
 * bounded by the screen's longest edge. A failed or out-of-memory decode leaves the preview empty.
 */
object ReviewPreview {

    /** Decodes [source] to a bitmap, scaled to the review preview's size; `null` on failure. */
    fun decode(source: ImageDecoder.Source, maxPixel: Int): Bitmap? =
        try {
            // Sizing happens in the header callback, before pixels are decoded, so a large photo
            // is never held at full resolution.
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val size = SendReviewDecision.previewSize(info.size.width, info.size.height, maxPixel)
                // The target size is set only when previewSize shrank the image. An image already
                // within maxPixel decodes at its own size.
                if (size.first != info.size.width || size.second != info.size.height) {
                    decoder.setTargetSize(size.first, size.second)
                }
            }
        } catch (e: OutOfMemoryError) {
            // A very large image can exhaust memory mid-decode. It leaves the preview empty rather
            // than crashing the sheet.
            null
        } catch (e: Exception) {
            null
        }

    /** The longest screen edge, in pixels. */
    fun screenMaxPixel(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // The longest edge is the same in either orientation, so rotating the screen does not
        // change the bound.
        return maxOf(metrics.widthPixels, metrics.heightPixels)
    }

    /** The painter for [pending]'s image, or `null` for non-image attachments or a failed decode. */
    fun of(context: Context, pending: Pending): Painter? {
        // Photo and Original read from a content URI, and Captured from its in-memory JPEG bytes.
        // Any other kind has no preview.
        val source = when (pending) {
            is Pending.Photo -> ImageDecoder.createSource(context.contentResolver, pending.uri)
            is Pending.Original -> ImageDecoder.createSource(context.contentResolver, pending.uri)
            is Pending.Captured -> ImageDecoder.createSource(ByteBuffer.wrap(pending.jpeg))
            else -> return null
        }
        return decode(source, screenMaxPixel(context))?.let { BitmapPainter(it.asImageBitmap()) }
    }
}
