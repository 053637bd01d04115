// Stand-in for androidx.heifwriter.HeifWriter, which no Maven registry serves: only the members
// that service/media/PhotoPrep.kt calls. There is no HEIC encoder here, so build() refuses and
// PhotoPrep falls back to JPEG, as it does on a phone without one.
package androidx.heifwriter

import android.graphics.Bitmap
import java.io.FileDescriptor
import java.io.IOException

class HeifWriter private constructor() : AutoCloseable {

    fun start(): Unit = throw IllegalStateException("no HEIC encoder")

    fun addBitmap(bitmap: Bitmap): Unit = throw IllegalStateException("no HEIC encoder")

    fun stop(timeoutMs: Long): Unit = throw IllegalStateException("no HEIC encoder")

    override fun close() {}

    class Builder(fd: FileDescriptor, width: Int, height: Int, inputMode: Int) {
        fun setQuality(quality: Int): Builder = this

        fun setMaxImages(maxImages: Int): Builder = this

        fun build(): HeifWriter = throw IOException("no HEIC encoder on this device")
    }

    companion object {
        const val INPUT_MODE_BITMAP = 2
    }
}
