package net.peltetec.client.service.media

import android.media.MediaDataSource

/** Seekable [MediaDataSource] over an in-memory clip, so extractors read straight from the
 *  bytes with no temporary file. */
internal class ByteArrayMediaSource(private val bytes: ByteArray) : MediaDataSource() {
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Returning -1 signals end of data, for any position at or past the clip's end.
        if (position < 0 || position >= bytes.size) return -1
        // Clamped to the bytes that remain. For example, a 10-byte clip read at position 8 for 4
        // bytes copies 2.
        val count = minOf(size.toLong(), bytes.size - position).toInt()
        if (count <= 0) return 0
        System.arraycopy(bytes, position.toInt(), buffer, offset, count)
        return count
    }

    override fun getSize(): Long = bytes.size.toLong()

    /**
     * No resources are held, so there is nothing to release.
     */
    override fun close() = Unit
}
