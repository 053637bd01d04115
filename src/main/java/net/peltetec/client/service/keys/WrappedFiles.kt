package net.peltetec.client.service.keys

import net.peltetec.client.service.storage.AtomicWrite
import net.peltetec.client.service.storage.atomicWrite
import net.peltetec.client.service.storage.syncDirectory
import java.io.File
import java.io.IOException

/** File primitives for the wrapped key files of one directory: one listing rule, names are the inventory. */
class WrappedFiles(private val dir: File) {
    init { dir.mkdirs() }

    fun exists(name: String): Boolean = File(dir, name).isFile

    /** PRESENT/ABSENT of one key file. A failed listing of an existing dir throws — never reports ABSENT. */
    @Throws(IOException::class)
    fun presence(name: String): Presence {
        // listFiles returns null for both a missing and an unreadable directory; only the missing
        // case may report ABSENT.
        val files = dir.listFiles() ?: return if (dir.exists()) throw IOException("key directory unreadable") else Presence.ABSENT
        return if (files.any { it.name == name }) Presence.PRESENT else Presence.ABSENT
    }

    /** Every name in the directory; throws when it exists but is unreadable. */
    @Throws(IOException::class)
    fun names(): List<String> {
        // A missing directory is an empty inventory, not an error.
        if (!dir.exists()) return emptyList()
        return dir.list()?.toList() ?: throw IOException("key directory unreadable")
    }

    @Throws(IOException::class)
    fun read(name: String): ByteArray? = File(dir, name).takeIf { it.isFile }?.readBytes()

    /** Throws when the atomic write reports FAILED. */
    fun write(name: String, bytes: ByteArray) {
        if (atomicWrite(File(dir, name), bytes) == AtomicWrite.FAILED) {
            throw IOException("key file not written")
        }
    }

    /** Deletes the file and syncs the directory so the deletion is durable. True when the file is gone. */
    fun delete(name: String): Boolean {
        // A file that was already gone counts as deleted.
        val ok = File(dir, name).delete() || !File(dir, name).exists()
        // The directory is synced even when the delete failed.
        syncDir()
        return ok
    }

    /** Wipe support: delete everything and report whether the directory ended up empty. */
    fun wipeDir(): Boolean {
        dir.listFiles()?.forEach { it.delete() }
        syncDir()
        // When listing fails afterwards, success means the directory no longer exists.
        return dir.listFiles()?.isEmpty() ?: !dir.exists()
    }

    private fun syncDir() = syncDirectory(dir)
}
