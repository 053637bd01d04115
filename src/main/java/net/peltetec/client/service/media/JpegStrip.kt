package net.peltetec.client.service.media

import android.graphics.Bitmap

/**
 * JPEG metadata scrubbing: APP1–APP15 segments (EXIF, ICC, XMP, ...) and comments are
 * dropped; SOI, every other segment, and the scan data through EOI are kept.
 */
internal object JpegStrip {
    /** Upper bound on the encoder buffer's initial capacity. */
    private const val MAX_INITIAL_BUFFER = 8 * 1024 * 1024

    /** Rebuilds [jpeg] with its APP1–APP15 and COM segments removed, or null when the bytes
     *  aren't parseable (truncated header, bad marker framing — any doubt fails, never passes
     *  unscrubbed bytes through). */
    fun stripped(jpeg: ByteArray): ByteArray? {
        // Input must start with SOI (FF D8), and at least 4 bytes are needed to read the next
        // marker.
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return null
        val out = WipeableBytes(jpeg.size)
        return try {
            out.write(0xFF)
            out.write(0xD8) // SOI
            var pos = 2
            loop@ while (true) {
                // Every segment must start at a 0xFF byte. Any other byte means the framing is
                // lost, so the result is null.
                if (pos + 1 >= jpeg.size || jpeg[pos] != 0xFF.toByte()) return null
                val marker = jpeg[pos + 1].toInt() and 0xFF
                when {
                    // On a fill byte, advance one so the next pass reads the marker after it.
                    marker == 0xFF -> pos += 1 // fill byte before the real marker
                    marker == 0xDA -> {
                        // SOS: the scan header, entropy-coded data and everything after are
                        // copied as they are.
                        out.write(jpeg, pos, jpeg.size - pos)
                        // From SOS onward the remaining bytes, trailing data included, are copied
                        // without inspection.
                        return out.toByteArray()
                    }
                    marker == 0xD9 -> {
                        // EOI
                        out.write(0xFF)
                        out.write(0xD9)
                        return out.toByteArray()
                    }
                    // RST0–RST7 and TEM are standalone markers with no length field.
                    marker in 0xD0..0xD7 || marker == 0x01 -> {
                        out.write(0xFF)
                        out.write(marker)
                        pos += 2
                    }
                    else -> {
                        if (pos + 3 >= jpeg.size) return null // no length field
                        // Big-endian length that counts its own two bytes but not the marker. A
                        // segment therefore spans length + 2 bytes.
                        val length = ((jpeg[pos + 2].toInt() and 0xFF) shl 8) or (jpeg[pos + 3].toInt() and 0xFF)
                        // A length below 2 or one past the end leaves the loop and returns null.
                        if (length < 2 || pos + 2 + length > jpeg.size) break@loop
                        // APP1–APP15 (EXIF/ICC/XMP/Adobe) and COM are dropped; everything
                        // else, APP0/JFIF included, is kept.
                        val keep = marker !in 0xE1..0xEF && marker != 0xFE
                        if (keep) out.write(jpeg, pos, length + 2)
                        pos += 2 + length
                    }
                }
            }
            null // malformed segment length
        } finally {
            // The working buffer is wiped on every exit, the successful returns included.
            out.wipe()
        }
    }

    /**
     * Encodes [bmp] as JPEG at [quality] and strips it; the raw encoder output is wiped
     * whether encoding or stripping fails or succeeds. Null when either step fails.
     */
    internal fun encodeJpegStripped(bmp: Bitmap, quality: Int): ByteArray? {
        // Width times height is computed as a Long, capped at 8 MiB, with a floor of 1024 bytes.
        // For example, 2048×1536 gives 3,145,728, and 16×16 gives 1024.
        val initialCapacity = minOf(
            bmp.width.toLong() * bmp.height.toLong(),
            MAX_INITIAL_BUFFER.toLong(),
        ).toInt().coerceAtLeast(1024)
        val tmp = WipeableBytes(initialCapacity)
        var raw: ByteArray? = null
        return try {
            // A refused encode returns null; the finally block still wipes the buffer.
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, quality, tmp)) return null
            raw = tmp.toByteArray()
            stripped(raw)
        } finally {
            // The unstripped copy is zeroed once stripping has read it, or when stripping throws.
            raw?.fill(0)
            tmp.wipe()
        }
    }
}
