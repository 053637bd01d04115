/*
 * Seals media with MessageSealer under a per-message context before writing it through MediaFiles,
 * and load reverses this under a size cap, mapping each failure to a MediaLoad state. Both resolve
 * the path through fileFor, so invalid message ids are refused before any I/O.
 */
package net.peltetec.client.service.storage

import java.io.FileInputStream
import java.nio.file.Files

const val MAX_SEALED_MEDIA_BYTES = 5 * 1024 * 1024

class MediaVault(
    private val files: MediaFiles,
    private val sealer: MessageSealer,
) {
    private fun context(messageId: String): String = "media:$messageId"

    fun write(
        contactId: String,
        messageId: String,
        ext: MediaExt,
        plain: ByteArray,
    ): Boolean {
        val file = files.fileFor(messageId, ext) ?: return false
        val sealed =
            try {
                // load must pass the same "media:<id>" context to open.
                sealer.seal(contactId, context(messageId), plain)
            } catch (_: DatabaseKeyUnusable) {
                null
            } ?: return false
        return try {
            files.ensureDir()
            atomicWrite(file, sealed) != AtomicWrite.FAILED
        } finally {
            // The sealed copy is zeroed after the write, whether it succeeded or threw.
            sealed.fill(0)
        }
    }

    fun load(
        contactId: String,
        messageId: String,
        ext: MediaExt,
    ): MediaLoad {
        val file = files.fileFor(messageId, ext) ?: return MediaLoad.Missing
        if (!file.exists()) return MediaLoad.Missing
        // A symlink at the media path is reported as damaged rather than followed.
        if (Files.isSymbolicLink(file.toPath())) return MediaLoad.Damaged
        return when (
            val outcome =
                BoundedRead.read(
                    open = { FileInputStream(file) },
                    limit = MAX_SEALED_MEDIA_BYTES,
                    knownSize = if (file.isFile) file.length() else null,
                )
        ) {
            is ReadOutcome.Data -> {
                val bytes =
                    try {
                        sealer.open(contactId, context(messageId), outcome.bytes)
                    } catch (_: DatabaseKeyUnusable) {
                        return MediaLoad.Locked
                    }
                // A null open result is Damaged while the sealer is available, otherwise Locked.
                bytes?.let(MediaLoad::Data) ?: if (sealer.isAvailable()) MediaLoad.Damaged else MediaLoad.Locked
            }
            // Ciphertext over MAX_SEALED_MEDIA_BYTES (5 MiB) or an unreadable file is treated as
            // damaged.
            ReadOutcome.TooLarge, ReadOutcome.Unreadable -> MediaLoad.Damaged
        }
    }

    fun read(
        contactId: String,
        messageId: String,
        ext: MediaExt,
    ): ByteArray? = (load(contactId, messageId, ext) as? MediaLoad.Data)?.bytes

    fun delete(messageId: String): Int = files.removeAllFor(messageId)
}
