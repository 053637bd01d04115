/*
 * Derives the storage locations from one root, which of() sets to the no-backup files directory.
 */
package net.peltetec.client.service.storage

import android.content.Context
import java.io.File

class DataPaths(val root: File) {
    val keysDir = File(root, "keys")
    val stateDir = File(root, "peltetec-state")
    val database = File(root, "peltetec.db")
    val mediaDir = File(root, "media")

    val databaseFiles: List<File>
        get() = listOf("", "-wal", "-shm", "-journal").map { File(database.path + it) }

    fun mayHoldUserData(): Boolean {
        // Errs toward true: an unlistable root counts as possibly holding data, as does any
        // database file or sidecar, or a media or state directory that is non-empty or unlistable.
        val present = root.listFiles() ?: return true
        val known = databaseFiles.mapTo(HashSet()) { it.name }
        if (present.any { it.name in known }) return true
        return listOf(mediaDir, stateDir).any { dir ->
            present.any { it.name == dir.name } && dir.listFiles()?.isNotEmpty() != false
        }
    }

    companion object {
        const val PREFS_NAME = "peltetec_settings"

        fun of(context: Context): DataPaths = DataPaths(context.noBackupFilesDir)
    }
}
