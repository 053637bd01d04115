package net.peltetec.client.service.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorSpace
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.media.MediaCodecList
import android.system.Os
import android.system.OsConstants

import androidx.heifwriter.HeifWriter

import java.io.FileDescriptor
import java.io.IOException
import java.nio.ByteBuffer

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Turns a picked photo into the bytes that get sent.
 *
 * The image is decoded, scaled down and re-encoded on-device: HEIC where the
 * platform has a hardware encoder and the result carries no metadata items,
 * stripped JPEG otherwise.
 */
object PhotoPrep {

    /** Longest edge, in pixels, of a prepared photo. */
    const val MAX_EDGE = 1600
    /**
     * Shared by the HEIC writer and the JPEG fallback, so one setting governs both paths.
     */
    const val QUALITY = 75

    /**
     * The prepared bytes for one image, or null if it cannot be decoded.
     *
     * @param preferHeic use HEIC when a hardware encoder can produce it.
     */
    fun compressed(data: ByteArray, preferHeic: Boolean = true): ByteArray? {
        // Scaling happens during decode, so neither encoder ever sees an edge longer than
        // MAX_EDGE.
        val bmp = decodeUpright(data, MAX_EDGE) ?: return null
        return try {
            (if (preferHeic && heicEncoderAvailable()) encodeHeic(bmp) else null)
                ?: JpegStrip.encodeJpegStripped(bmp, QUALITY)
        } finally {
            // Runs whether an encoder returned or threw, so the pixels are cleared on every path.
            wipe(bmp)
        }
    }

    /**
     * Whether a hardware encoder for HEIC or HEVC is present.
     */
    fun heicEncoderAvailable(): Boolean = try {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            info.isEncoder && info.isHardwareAccelerated &&
                info.supportedTypes.any {
                    // HeifWriter can also encode through an HEVC video encoder, so either type
                    // counts.
                    it.equals("image/vnd.android.heic", true) ||
                        it.equals("video/hevc", true)
                }
        }
    } catch (e: Exception) {
        // Any failure while listing codecs counts as no encoder, which sends the photo to JPEG.
        false
    }

    /**
     * One HEIC still, or null. The encode is written into a memfd and read
     * back; the bytes are kept only if they are HEIF and carry no metadata
     * items. Bytes that are not kept are zeroed.
     */
    internal fun encodeHeic(bitmap: Bitmap): ByteArray? {
        var fd: FileDescriptor? = null
        var kept: ByteArray? = null
        var bytes: ByteArray? = null
        return try {
            // The encode stays in anonymous memory; CLOEXEC keeps the descriptor out of exec'd
            // children.
            fd = Os.memfd_create("peltetec-photo", OsConstants.MFD_CLOEXEC)
            HeifWriter.Builder(
                fd, bitmap.width, bitmap.height, HeifWriter.INPUT_MODE_BITMAP
            ).setQuality(QUALITY).setMaxImages(1).build().use { w ->
                w.start()
                w.addBitmap(bitmap)
                // Bounded, so a wedged encoder cannot hang the caller.
                w.stop(HEIC_STOP_TIMEOUT_MS)
            }
            // Read only after use{} has closed the writer, so the file is complete.
            val b = readAll(fd) ?: return null
            bytes = b
            if (HeifBoxes.isHeif(b) && !HeifBoxes.hasMetadataItems(b)) kept = b
            kept
        } catch (e: Exception) {
            // A failed encode yields no HEIC; the caller falls back to JPEG.
            null
        } catch (e: OutOfMemoryError) {
            null
        } finally {
            // The returned array is left intact; any other read-back bytes are zeroed.
            bytes?.takeIf { it !== kept }?.fill(0)
            // Truncate before closing so the encoded pages are dropped.
            fd?.let { d ->
                runCatching { Os.ftruncate(d, 0) }
                runCatching { Os.close(d) }
            }
        }
    }

    /** The whole file behind [fd], read from offset 0; null if it is empty,
     *  larger than [MAX_HEIC_BYTES] or cannot be read completely. */
    private fun readAll(fd: FileDescriptor): ByteArray? {
        val st = Os.fstat(fd)
        // Checked before allocating; the 16 MiB ceiling also keeps toInt() below from overflowing.
        if (st.st_size <= 0 || st.st_size > MAX_HEIC_BYTES) return null
        // The writer shared this descriptor's offset, so reading starts with a rewind.
        Os.lseek(fd, 0, OsConstants.SEEK_SET)
        val buf = ByteArray(st.st_size.toInt())
        var off = 0
        while (off < buf.size) {
            val n = Os.read(fd, buf, off, buf.size - off)
            // Zero means the file ended before fstat's size; the partial buffer is zeroed.
            if (n <= 0) { buf.fill(0); return null }
            off += n
        }
        return buf
    }

    /** Size ceiling for a HEIC encode, checked before allocating. */
    private const val MAX_HEIC_BYTES = 16 * 1024 * 1024
    private const val HEIC_STOP_TIMEOUT_MS = 10_000L

    /**
     * Decodes [data] into an upright, mutable sRGB bitmap whose longest edge
     * is at most [maxEdge], redrawn onto white so transparency is flattened.
     * Null if the image cannot be decoded or exceeds [maxPixels].
     */
    internal fun decodeUpright(data: ByteArray, maxEdge: Int, maxPixels: Long = Long.MAX_VALUE): Bitmap? {
        val src = try {
            val source = ImageDecoder.createSource(ByteBuffer.wrap(data))
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val w = info.size.width
                val h = info.size.height
                // Long product avoids Int overflow, e.g. 50000 × 50000 = 2.5e9.
                if (w <= 0 || h <= 0 || w.toLong() * h > maxPixels) throw IOException("image outside the limits")
                val longestEdge = max(w, h)
                if (longestEdge > maxEdge) {
                    // 4000×3000 gives s = 0.4 and 1600×1200; a 10000×3 strip gives 0.48, which
                    // rounds to 0 and is raised to 1.
                    val s = maxEdge.toDouble() / longestEdge
                    decoder.setTargetSize(
                        (w * s).roundToInt().coerceAtLeast(1),
                        (h * s).roundToInt().coerceAtLeast(1),
                    )
                }
                // Hardware bitmaps cannot be mutable, and wipe() needs mutable pixels to erase.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setMutableRequired(true)
                // Wide-gamut sources are converted here, before either encoder runs.
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB))
            }
        } catch (e: Exception) {
            return null // no decodable image, or over the limits
        } catch (e: OutOfMemoryError) {
            return null
        }
        return try {
            // Redrawn onto a fresh bitmap, white behind transparency.
            val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(src, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
            out
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        } finally {
            // Runs on every path, including when out is returned.
            wipe(src)
        }
    }

    /** Clears a mutable bitmap's pixels, then recycles it. */
    internal fun wipe(bitmap: Bitmap) {
        // eraseColor fails on immutable bitmaps; recycle runs either way.
        if (bitmap.isMutable) runCatching { bitmap.eraseColor(0) } // transparent, deliberately
        bitmap.recycle()
    }
}
