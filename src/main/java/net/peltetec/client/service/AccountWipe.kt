package net.peltetec.client.service

import android.app.NotificationManager
import android.content.Context
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.peltetec.client.core.CoreApi
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.storage.DataPaths
import net.peltetec.client.service.storage.MediaFiles
import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.service.storage.ShareTemp
import net.peltetec.client.service.storage.StateRecordStore
import net.peltetec.client.service.storage.deleteTree
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Erases this device's chat data and identity by running named steps in order.
 * A failing step is logged and the remaining steps still run; the pending marker
 * is cleared only once every step has succeeded.
 */
class AccountWipe(
    private val settings: SettingsStore,
    private val steps: List<Pair<String, suspend () -> Unit>>,
    private val onComplete: () -> Unit = {},
) {
    // Serialises reset, resume and finish, so two step runs never overlap or race on the shared
    // snapshot state.
    private val lock = Mutex()

    /** Erase this device; returns the name of the first failed step, or null. */
    suspend fun reset(): String? {
        lock.withLock {
            // The pending marker must be set before anything is erased; if it cannot be, no step
            // runs and the marker step is reported as failed.
            if (!settings.beginWipe()) {
                RLog.w(LogEvent.WIPE_STEP_FAILED)
                return MARK_STEP
            }
            // A direct reset does not call onComplete; only a resumed or finished run does.
            return runSteps(complete = false)
        }
    }

    private suspend fun runSteps(complete: Boolean): String? {
        var firstFailure: String? = null
        for ((name, step) in steps) {
            try {
                step()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                RLog.w(LogEvent.WIPE_STEP_FAILED)
                if (firstFailure == null) {
                    firstFailure = name
                }
            }
        }
        // The marker is cleared only when every step succeeded, so any failure leaves the wipe to
        // be retried.
        if (firstFailure == null) {
            settings.wipePending = false
            if (complete) {
                onComplete()
            }
        }
        return firstFailure
    }

    /**
     * Finish an interrupted reset if the pending marker is set; returns whether
     * the steps were run.
     */
    suspend fun resumeIfPending(): Boolean {
        lock.withLock {
            if (!settings.wipePending) {
                return false
            }
            RLog.i(LogEvent.WIPE_RESUMED)
            // Step failures are not reported here; the result is true whenever steps ran, and the
            // marker stays set if one failed.
            runSteps(complete = true)
            return true
        }
    }

    /**
     * Finish a pending wipe, if any; returns true when no wipe is left pending.
     */
    suspend fun finishPending(): Boolean {
        lock.withLock {
            if (!settings.wipePending) {
                return true
            }
            return runSteps(complete = true) == null
        }
    }

    class CorePins(val pinned: List<String>, val blocked: List<String>) {
        /**
         * Keeps the key lists out of logs and error messages.
         */
        override fun toString(): String = "CorePins(redacted)"
    }

    companion object {
        const val MARK_STEP = "settings"

        fun liveSteps(
            context: Context,
            paths: DataPaths,
            core: CoreApi,
            readCorePins: suspend () -> CorePins,
            closeDatabase: suspend () -> Unit,
            mediaFiles: () -> MediaFiles,
            shareTemp: ShareTemp,
            stateRecords: StateRecordStore,
            vault: IdentityVault,
            rotationStore: OwnRotationStore,
            deleteDeviceKey: () -> Boolean,
            wipeRelayPins: () -> Unit,
            settings: SettingsStore,
            swkAliases: suspend () -> Unit = {},
            clearNotifications: () -> Unit = {
                context.getSystemService(NotificationManager::class.java)?.cancelAll()
            },
        ): List<Pair<String, suspend () -> Unit>> {
            // These values are shared by the steps of one list, so the snapshot carries the pins
            // past the database deletion.
            var corePins: CorePins? = null
            var corePinsUnavailable = false
            return listOf(
                "snapshot" to {
                    if (paths.database.exists()) {
                        try {
                            corePins = readCorePins()
                            corePinsUnavailable = false
                        } catch (_: ClosedForWipeException) {
                            // The store is already closed for the wipe; keep the
                            // pins state as it is.
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: Exception) {
                            // This makes the pins step fail while the database still exists,
                            // instead of silently unpinning nothing.
                            corePinsUnavailable = true
                            throw failure
                        }
                    }
                },
                "database" to {
                    closeDatabase()
                    paths.databaseFiles.forEach { it.delete() }
                    check(paths.databaseFiles.none { it.exists() }) {
                        "database files remain"
                    }
                },
                "pins" to {
                    // This passes when the snapshot succeeded, or when the database is already
                    // gone and the pins can no longer be read.
                    check(!corePinsUnavailable || !paths.database.exists()) {
                        "core pins not read"
                    }
                    corePins?.let { forgetCorePins(core, it) }
                },
                "notifications" to { clearNotifications() },
                "media" to mediaWipeStep(mediaFiles),
                "share" to shareWipeStep(shareTemp),
                "caches" to {
                    context.cacheDir.listFiles()?.forEach { deleteTree(it) }
                    // list() is null when the directory is missing or unreadable; that passes only
                    // if the directory is missing.
                    check(context.cacheDir.list()?.isEmpty() ?: !context.cacheDir.exists()) {
                        "cache files remain"
                    }
                },
                "session state" to {
                    core.clearState()
                    check(stateRecords.wipe()) { "session records remain" }
                },
                "state key aliases" to swkAliases,
                "identity" to identityWipeStep(
                    vault, rotationStore, deleteDeviceKey, wipeRelayPins,
                ),
                "database key" to {
                    check(vault.deleteDekAndKey()) { "database key files remain" }
                },
                MARK_STEP to {
                    check(settings.clearAll()) { "settings not cleared" }
                },
            )
        }

        suspend fun corePinsOf(db: PelteTecDatabase): CorePins {
            val pinned = db.contacts().all().map { it.identityKey } +
                db.requests().all().map { it.identityKey }
            return CorePins(
                pinned.map { it.lowercase(Locale.ROOT) }.distinct(),
                db.blocked().all().map { it.identityKey.lowercase(Locale.ROOT) },
            )
        }

        /**
         * Unpins every pinned peer key and unblocks every blocked peer in the core.
         */
        internal fun forgetCorePins(core: CoreApi, pins: CorePins) {
            pins.pinned.forEach(core::unpinPeerKey)
            pins.blocked.forEach { core.setPeerBlocked(it, false) }
        }
    }
}

/**
 * Identity step: deletes the seed, the pending-rotation seed, the own-rotation record, the device
 * key and the pinned contact keys, then fails if any of the deletions did not succeed.
 */
internal fun identityWipeStep(
    vault: IdentityVault,
    rotationStore: OwnRotationStore,
    deleteDeviceKey: () -> Boolean,
    wipePins: () -> Unit,
): suspend () -> Unit = {
    val seedGone = vault.deleteSeed()
    val pendingGone = vault.deletePendingRotationSeed()
    val rotationGone = rotationStore.wipe()
    val deviceKeyGone = deleteDeviceKey()
    wipePins()
    check(seedGone && pendingGone && rotationGone && deviceKeyGone) { "identity keys remain" }
}

/**
 * Media step: wipes every managed media file and verifies the store is empty. Takes the store
 * lazily so it is only obtained when the step runs.
 */
internal fun mediaWipeStep(files: () -> MediaFiles): suspend () -> Unit = {
    val store = files()
    store.removeAll()
    check(store.isEmpty()) { "media files remain" }
}

/** Eager convenience for callers that already hold a store. */
internal fun mediaWipeStep(files: MediaFiles): suspend () -> Unit = mediaWipeStep({ files })

/**
 * Share-temp step: removes the temporary share copies and verifies none remain.
 */
internal fun shareWipeStep(temp: ShareTemp): suspend () -> Unit = {
    temp.removeAll()
    check(temp.isEmpty()) { "share copies remain" }
}
