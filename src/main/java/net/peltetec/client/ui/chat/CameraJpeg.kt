package net.peltetec.client.ui.chat

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import net.peltetec.client.service.media.WipeableBytes

/**
 * Makes a captured JPEG display-upright by baking the required rotation into the pixels.
 * The decode + rotate + re-encode runs through the platform [android.graphics.ImageDecoder], and the
 * re-encoded bytes pass through a [WipeableBytes] that is wiped afterwards.
 */
object CameraJpeg {

    /**
     * Additional manual rotation (degrees) for [exifOrientation]. When the EXIF orientation is identity
     * (NORMAL) or UNDEFINED, the normalized [rotationDegrees] is returned; any other orientation maps to 0.
     * [upright] does nothing when this is 0.
     */
    fun manualRotation(exifOrientation: Int, rotationDegrees: Int): Int {
        // Only NORMAL or UNDEFINED get a manual turn; any other tag already carries an
        // orientation, so no rotation is added on top.
        val isIdentity = exifOrientation == ExifInterface.ORIENTATION_NORMAL ||
            exifOrientation == ExifInterface.ORIENTATION_UNDEFINED
        // Normalizes into 0..359 for negative input too, e.g. -90 gives 270 and 450 gives 90.
        val degrees = ((rotationDegrees % 360) + 360) % 360
        return if (isIdentity && degrees != 0) degrees else 0
    }

    /**
     * Decodes [jpeg], rotates it by [manualRotation] and re-encodes it at quality 95. Returns [jpeg]
     * untouched when no rotation is needed. Otherwise the source array is zeroed afterwards, whether
     * the re-encode succeeds or throws; failures are rethrown.
     */
    fun upright(jpeg: ByteArray, rotationDegrees: Int): ByteArray {
        // Unreadable EXIF counts as UNDEFINED, so the manual rotation still applies.
        val exifOrientation = runCatching {
            ExifInterface(ByteArrayInputStream(jpeg)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_UNDEFINED)
        val degrees = manualRotation(exifOrientation, rotationDegrees)
        if (degrees == 0) return jpeg  // nothing to rotate: no decode, no copy

        val wipe = WipeableBytes(jpeg.size + 1024)
        // Both bitmaps are recycled on every path below.
        var decoded: Bitmap? = null
        var rotated: Bitmap? = null
        return try {
            // Software allocation keeps the pixels in process memory for the matrix copy and the
            // encode.
            decoded = ImageDecoder.decodeBitmap(
                ImageDecoder.createSource(ByteBuffer.wrap(jpeg)),
            ) { d, _, _ -> d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
            rotated = Bitmap.createBitmap(
                decoded, 0, 0, decoded.width, decoded.height,
                Matrix().apply { postRotate(degrees.toFloat()) }, true,
            )
            val encoded = rotated.compress(Bitmap.CompressFormat.JPEG, 95, wipe)
            // A false return becomes an exception, so the finally block still wipes both buffers.
            check(encoded) { "compress failed" }
            // The copy is taken before the finally block wipes the buffer.
            wipe.toByteArray()
        } finally {
            // createBitmap may return the source bitmap itself; recycle it only once.
            if (rotated != null && rotated !== decoded) rotated.recycle()
            decoded?.recycle()
            wipe.wipe()
            // The caller's array is zeroed even on success and must not be reused.
            jpeg.fill(0)
        }
    }
}
