package net.peltetec.client.service.media

import java.io.ByteArrayOutputStream
import java.util.Arrays

/**
 * A [ByteArrayOutputStream] whose internal buffer is zero-filled on every grow
 * and on [wipe].
 */
class WipeableBytes(
    size: Int = 32,
) : ByteArrayOutputStream(size) {
    private fun ensure(extra: Int) {
        val needed = count + extra
        if (needed <= buf.size) return
        // Grows to at least double, e.g. a 32-byte buffer needing 40 becomes 64.
        val bigger = Arrays.copyOf(buf, maxOf(needed, buf.size * 2))
        buf.fill(0) // wipe the old (smaller) buffer before discarding it
        buf = bigger
    }

    @Synchronized
    override fun write(b: Int) {
        // Capacity is ensured first so the superclass never grows the buffer itself and leaves an
        // unwiped copy behind.
        ensure(1)
        super.write(b)
    }

    @Synchronized
    override fun write(
        b: ByteArray,
        off: Int,
        len: Int,
    ) {
        // Arguments are checked before growing, so bad bounds never allocate.
        if (off < 0 || len < 0 || off > b.size - len) throw IndexOutOfBoundsException()
        ensure(len)
        super.write(b, off, len)
    }

    @Synchronized
    fun wipe() {
        buf.fill(0)
        count = 0
    }
}
