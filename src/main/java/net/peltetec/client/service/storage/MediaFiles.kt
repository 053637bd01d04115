/*
 * Stores encrypted media as flat files named "<id>.<ext>.enc" in one directory, where the id must
 * be a lowercase hyphenated UUID. fileFor and removeAllFor turn a message id into candidate paths,
 * and remove deletes a file only when its canonical parent is this directory and its name fits the
 * media pattern.
 */
package net.peltetec.client.service.storage

import java.io.File
import java.io.IOException
import java.nio.file.Files
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

class MediaFiles(private val dir: File) {
    init {
        dir.mkdirs()
    }

    fun ensureDir(): File {
        dir.mkdirs()
        return dir
    }

    /**
     * Any id that is not a lowercase UUID yields null, so no path with separators or dots can be
     * built from it.
     */
    fun fileFor(id: String, ext: MediaExt): File? =
        if (isMessageId(id)) File(dir, storedName(id, ext)) else null

    fun removeAllFor(id: String): Int =
        remove(MediaExt.entries.mapNotNull { fileFor(id, it) })

    // Deletes only media-named files located directly inside the media directory.
    fun remove(files: List<File>): Int {
        // If the directory can't be resolved, nothing is deleted and 0 is returned.
        val base = try {
            dir.canonicalFile
        } catch (_: IOException) {
            return 0
        }
        return files.count { file ->
            try {
                // Comparing canonical parents rejects files in other folders, including ones
                // reached through ".." segments.
                val parent = file.absoluteFile.parentFile?.canonicalFile ?: return@count false
                if (parent != base || !CHECKED.matches(file.name)) return@count false
                val path = File(base, file.name).toPath()
                // Symbolic links count as deletable; deleteIfExists removes the link itself, and
                // an already missing file counts as not deleted.
                if (!Files.isSymbolicLink(path) && !Files.isRegularFile(path)) return@count false
                Files.deleteIfExists(path)
            } catch (_: IOException) {
                RLog.w(LogEvent.MEDIA_REMOVE_FAILED)
                false
            } catch (_: SecurityException) {
                RLog.w(LogEvent.MEDIA_REMOVE_FAILED)
                false
            }
        }
    }

    /**
     * Counts every top-level entry that deleteTree reports as removed, not just media names, and
     * syncs the directory only if at least one was.
     */
    fun removeAll(): Int = (dir.listFiles()?.count { deleteTree(it) } ?: 0).also { deleted ->
        if (deleted > 0) syncDirectory(dir)
    }

    fun isEmpty(): Boolean = dir.list()?.isEmpty() ?: !dir.exists()

    fun names(): List<String> = dir.list()?.filter { CHECKED.matches(it) }?.sorted().orEmpty()

    companion object {
        private const val UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"

        private val CHECKED = Regex("^$UUID_PATTERN\\.(jpg|m4a|file)\\.enc$")
        private val CHECKED_ID = Regex("^$UUID_PATTERN$")

        fun storedName(id: String, ext: MediaExt): String = "$id.${ext.ext}.enc"
        fun isMediaName(name: String): Boolean = CHECKED.matches(name)
        fun isMessageId(id: String): Boolean = CHECKED_ID.matches(id)
    }
}
