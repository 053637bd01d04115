/*
 * Writes the bytes to a synced temporary file beside the target and atomically renames it over the
 * target. It then forces the parent directory so the rename is flushed too. A directory that
 * cannot be forced yields NOT_SYNCED rather than FAILED, since the data is already in place.
 * deleteTree removes a tree depth-first, files before their directories, and succeeds only if the
 * root no longer exists afterwards.
 */
package net.peltetec.client.service.storage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID

internal fun atomicWrite(target: File, bytes: ByteArray): AtomicWrite {
    val parent = target.absoluteFile.parentFile ?: return AtomicWrite.FAILED
    // Keeping the temp file in the same directory keeps the move on one file system, which
    // ATOMIC_MOVE needs; the random UUID keeps concurrent writes from colliding.
    val tmp = File(parent, ".${target.name}.${UUID.randomUUID()}.tmp")
    try {
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            out.fd.sync()
        }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
        return AtomicWrite.FAILED
    } finally {
        // After a successful move the temp name no longer exists, so this only removes leftovers
        // from a failed write.
        @Suppress("IgnoredReturnValue")
        tmp.delete()
    }
    return if (syncDirectory(parent)) AtomicWrite.DURABLE else AtomicWrite.NOT_SYNCED
}

fun syncDirectory(dir: File): Boolean =
    try {
        FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { it.force(true) }
        true
    } catch (e: UnsupportedOperationException) {
        false
    } catch (e: IOException) {
        false
    }

internal fun deleteTree(root: File): Boolean {
    val start = root.toPath()
    // A root that is already absent counts as deleted.
    if (!Files.exists(start, LinkOption.NOFOLLOW_LINKS)) return true
    return try {
        Files.walkFileTree(
            start,
            object : SimpleFileVisitor<Path>() {
                override fun visitFile(
                    file: Path,
                    attrs: BasicFileAttributes,
                ): FileVisitResult {
                    Files.deleteIfExists(file)
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(
                    dir: Path,
                    exc: IOException?,
                ): FileVisitResult {
                    Files.deleteIfExists(dir)
                    return FileVisitResult.CONTINUE
                }
            },
        )
        !Files.exists(start, LinkOption.NOFOLLOW_LINKS)
    } catch (e: IOException) {
        false
    } catch (e: SecurityException) {
        false
    }
}
