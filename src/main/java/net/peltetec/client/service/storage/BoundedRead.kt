/*
 * Reads a stream into memory up to a caller-given limit and returns Data, TooLarge or Unreadable
 * instead of throwing. The buffer starts at a size hinted by knownSize and grows by doubling, up
 * to limit + 1. Every discarded buffer is zeroed so copies of the bytes do not linger.
 */
package net.peltetec.client.service.storage

import java.io.InputStream

internal object BoundedRead {
    const val MAX_LIMIT: Int = 64 * 1024 * 1024
    private const val CHUNK = 64 * 1024
    private const val MAX_EMPTY_READS = 3

    fun read(
        open: () -> InputStream?,
        limit: Int,
        knownSize: Long?,
    ): ReadOutcome {
        if (limit !in 0..MAX_LIMIT) return ReadOutcome.Unreadable
        if (knownSize != null && knownSize > limit) return ReadOutcome.TooLarge
        // One byte past the limit is read so that oversized streams can be detected.
        val cap = limit + 1
        // Example: knownSize 10 with limit 100 gives an 11-byte buffer; 10 bytes fill it, and the
        // spare byte lets end-of-stream be read without growing.
        val hint = if (knownSize != null && knownSize >= 0) knownSize.toInt() + 1 else CHUNK
        var buffer = ByteArray(hint.coerceAtMost(CHUNK).coerceAtMost(cap).coerceAtLeast(1))
        var length = 0
        return try {
            val stream = open() ?: return ReadOutcome.Unreadable
            stream.use { input ->
                var emptyReads = 0
                while (length < cap) {
                    if (length == buffer.size) {
                        val grown = buffer.copyOf((buffer.size * 2).coerceAtLeast(CHUNK).coerceAtMost(cap))
                        buffer.fill(0)
                        buffer = grown
                    }
                    val read = input.read(buffer, length, minOf(buffer.size, cap) - length)
                    if (read < 0) break
                    // Three zero-byte reads in a row count as a stuck stream.
                    if (read == 0) {
                        emptyReads++
                        if (emptyReads >= MAX_EMPTY_READS) return ReadOutcome.Unreadable
                        continue
                    }
                    length += read
                    emptyReads = 0
                }
            }
            when {
                length > limit -> {
                    ReadOutcome.TooLarge
                }

                // A buffer that is exactly full is returned as is, then swapped for an empty array
                // so the finally block does not zero the result.
                length == buffer.size -> {
                    val data = ReadOutcome.Data(buffer)
                    buffer = ByteArray(0)
                    data
                }

                else -> {
                    ReadOutcome.Data(buffer.copyOf(length))
                }
            }
        } catch (e: Exception) {
            ReadOutcome.Unreadable
        } finally {
            buffer.fill(0)
        }
    }
}
