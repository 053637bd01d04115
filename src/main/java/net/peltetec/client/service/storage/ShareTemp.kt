package net.peltetec.client.service.storage

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Owns the app-private directory of temporary share files. Each file lives in a fresh
 * subdirectory named by a random UUID, under the name produced by the sanitiser.
 */
class ShareTemp(private val base: File, private val sanitise: (String) -> String) {

    /**
     * Write [data] into a fresh bundle under the sanitised [name].
     * @return the written file, or null if the name is unsafe, the bundle can't be created,
     * the file would land outside the bundle, or writing fails; a partial bundle is removed.
     */
    fun create(data: ByteArray, name: String): File? {
        // A sanitiser that throws is treated like an unsafe name.
        val delivery = try { sanitise(name) } catch (e: Exception) { return null }
        if (!isSafeLeaf(delivery)) return null
        // UUID.toString gives the lowercase form DIR_NAME matches, so remove and removeOlderThan
        // recognise this bundle.
        val bundle = File(base, UUID.randomUUID().toString())
        return try {
            base.mkdirs()
            if (!bundle.mkdir()) return null // fail-secure: refuse, never adopt a pre-seeded dir
            val out = File(bundle, delivery)
            // Canonical paths resolve symlinks; the name check also rejects a leaf the filesystem
            // resolves to a different name.
            if (out.canonicalFile.parentFile != bundle.canonicalFile ||
                out.canonicalFile.name != delivery
            ) {
                deleteTree(bundle)
                return null
            }
            FileOutputStream(out).use { it.write(data) }
            out
        } catch (e: Exception) {
            // Removes the bundle together with any partly written file.
            deleteTree(bundle)
            null
        }
    }

    /**
     * Remove the bundle holding [file], but only when its parent is a UUID-named directory
     * directly under the canonical [base]. Errors are ignored.
     */
    fun remove(file: File) {
        try {
            // The parent name is checked as given, while the grandparent is compared canonically
            // against base.
            val parent = file.absoluteFile.parentFile ?: return
            if (DIR_NAME.matches(parent.name) &&
                parent.parentFile?.canonicalFile == base.canonicalFile
            ) deleteTree(parent)
        } catch (_: Exception) {
        }
    }

    /**
     * Delete every UUID-named bundle last modified at least [ageMs] before [now].
     * Other contents are left alone.
     */
    fun removeOlderThan(ageMs: Long, now: Long = System.currentTimeMillis()) {
        val current = base.listFiles().orEmpty().filter {
            // Inclusive: with ageMs 60_000, a bundle exactly 60_000 ms old is deleted.
            DIR_NAME.matches(it.name) && now - it.lastModified() >= ageMs
        }
        current.forEach { deleteTree(it) }
    }

    /** Delete everything under [base]. */
    fun removeAll() { base.listFiles()?.forEach { deleteTree(it) } }

    /**
     * True if [base] has no entries, or does not exist.
     */
    fun isEmpty(): Boolean = base.list()?.isEmpty() ?: !base.exists()

    companion object {
        // 60_000 ms is one minute.
        const val STALE_MS = 60_000L
        private val DIR_NAME =
            Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

        /** True for a non-empty, non-hidden name of at most 255 UTF-8 bytes without path
         *  separators, control, format, or line/paragraph separator characters. */
        fun isSafeLeaf(leaf: String): Boolean {
            // A leading dot also rejects "." and "..".
            if (leaf.isEmpty() || leaf.startsWith('.')) return false
            // Limit is in UTF-8 bytes: 128 two-byte characters make 256 bytes and fail.
            if (leaf.toByteArray(Charsets.UTF_8).size > 255) return false
            var i = 0
            while (i < leaf.length) {
                // Walking by code point classifies a surrogate pair as one character.
                val cp = leaf.codePointAt(i)
                if (cp == '/'.code || cp == '\\'.code) return false
                val t = Character.getType(cp).toByte()
                if (t == Character.CONTROL.toByte() ||
                    t == Character.FORMAT.toByte() ||
                    t == Character.LINE_SEPARATOR.toByte() ||
                    t == Character.PARAGRAPH_SEPARATOR.toByte()
                ) return false
                // Advances by 2 past a surrogate pair, otherwise by 1.
                i += Character.charCount(cp)
            }
            return true
        }
    }
}
