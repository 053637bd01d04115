package net.peltetec.client.service.storage

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Durable key-value store of opaque sealed blobs, one file per key.
 *
 * The blobs are opaque (already sealed by the caller). Not thread-safe —
 * callers serialize access.
 */
class StateRecordStore(private val dir: File) {

    init { dir.mkdirs() }

    /** Atomically write [sealed] under [key], or delete it if empty. 0 on success, else a negative error code. */
    fun write(key: String, sealed: ByteArray?): Int {
        // The key is validated before it is used as a file name, so a key can never reach a path
        // outside dir.
        if (!isValidKey(key)) return -1
        val target = File(dir, "$key.rcs")
        if (sealed == null || sealed.isEmpty()) {
            // A missing file counts as deleted. -2 is returned only when an existing file cannot
            // be removed.
            if (target.exists() && !target.delete()) return -2
            // The directory is synced so the removal itself lasts. -8 means the file is gone but
            // that is not confirmed durable.
            return if (syncDir()) 0 else -8
        }
        return when (atomicWrite(target, sealed)) {
            AtomicWrite.DURABLE -> 0
            // File is in place but the directory is not confirmed durable: report
            // it rather than as a clean success.
            AtomicWrite.NOT_SYNCED -> -7
            AtomicWrite.FAILED -> -3
        }
    }

    /** All readable records within the size bound, sorted by key. Empty list if none. Never throws on a bad file. */
    fun allRecords(): List<Pair<String, ByteArray>> {
        val files = dir.listFiles()?.filter {
            // Files whose stem is not a valid key are skipped, so stray names never show up as
            // records.
            it.isFile && it.name.endsWith(".rcs") && isValidKey(it.name.removeSuffix(".rcs"))
        } ?: return emptyList()
        return files.mapNotNull { f -> readBounded(f)?.let { f.name.removeSuffix(".rcs") to it } }
            .sortedBy { it.first }
    }

    private fun readBounded(f: File): ByteArray? = try {
        f.inputStream().use { s ->
            val buf = s.readNBytes(MAX_RECORD_BYTES + 1)
            if (buf.size > MAX_RECORD_BYTES) null else buf
        }
    } catch (_: Throwable) { null }

    fun exists(key: String): Boolean = File(dir, "$key.rcs").isFile

    /**
     * Destroy one record: overwrite its bytes in place with zeros, fsync,
     * unlink, and sync the directory. Returns true if the file is gone
     * afterwards (or was never present); false if it survived.
     */
    fun quarantine(key: String): Boolean {
        if (!isValidKey(key)) return false
        val target = File(dir, "$key.rcs")
        if (!target.exists()) return true
        return try {
            val len = target.length()
            RandomAccessFile(target, "rw").use { raf ->
                val buf = ByteArray(minOf(len, 64L * 1024).toInt().coerceAtLeast(1))
                raf.seek(0L); var rem = len
                while (rem > 0) { val n = minOf(rem, buf.size.toLong()).toInt(); raf.write(buf, 0, n); rem -= n }
                // The zeros are forced to storage before the file is unlinked.
                raf.fd.sync()
            }
            // A failed delete still counts if the file no longer exists.
            val unlinked = target.delete() || !target.exists()
            syncDir(); unlinked
        } catch (_: IOException) { false } catch (_: SecurityException) { false }
    }

    /**
     * Clear all records AND any staged temp files.
     *
     * Returns true only if the directory is empty of record files afterwards,
     * so a `false` here must never be ignored. It returns false if the
     * directory cannot be listed or a record or temp file remains after deletion.
     */
    fun wipe(): Boolean {
        if (!dir.exists()) return true
        val names = dir.list() ?: return false
        for (name in names) File(dir, name).delete()
        // Verify nothing is left to decrypt (a file we could not delete still counts as failure).
        val after = dir.list() ?: return false
        // Only .rcs and .tmp names decide the result. Other leftover names do not cause a failure.
        if (after.any { it.endsWith(".rcs") || it.endsWith(".tmp") }) return false
        return syncDir()
    }

    private fun syncDir(): Boolean = syncDirectory(dir)

    companion object {
        /** Upper bound on a single opaque sealed record. */
        const val MAX_RECORD_BYTES = 2 * 1024 * 1024

        /**
         * Keys are either the literal 'meta' or exactly 32 lowercase hex
         * characters — nothing else (no path separators, no traversal, no
         * arbitrary case).
         */
        fun isValidKey(k: String): Boolean {
            if (k == "meta") return true
            // Valid keys are "meta" or, for example, 32 characters from 0-9 and a-f only.
            if (k.length != 32) return false
            return k.all { it in '0'..'9' || it in 'a'..'f' }
        }
    }
}
