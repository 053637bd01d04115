package net.peltetec.client.service.storage

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Runs every destructive delete inside a transaction with secure_delete
 * enabled, then checkpoints the WAL so the secure_delete + checkpoint
 * discipline is applied uniformly and lives in exactly one place.
 *
 * When [afterCommit] is supplied it replaces the default step run after
 * the transaction commits; otherwise Purge falls back to a plain WAL
 * checkpoint.
 */
class Purge(
    private val db: PelteTecDatabase,
    private val afterCommit: (suspend () -> Boolean)? = null,
) {
    // Enables secure_delete, runs the block in a transaction, then runs the
    // post-commit step; a failed or incomplete step is logged, not thrown.
    suspend fun <T> run(block: suspend () -> T): T {
        val out = db.withTransaction {
            db.openHelper.writableDatabase
                .query("PRAGMA secure_delete = ON").use { it.moveToFirst() }
            block()
        }
        // Runs only after commit, so the committed deletes are in the WAL to copy back. Exceptions
        // count as an incomplete checkpoint, so a committed delete is never reported as failed.
        val checkpointed = try {
            // A supplied afterCommit replaces the checkpoint; it does not add to it.
            afterCommit?.invoke() ?: checkpoint()
        } catch (_: Exception) {
            false
        }
        if (!checkpointed) {
            RLog.w(LogEvent.DB_CHECKPOINT_INCOMPLETE)
        }
        return out
    }

    /** WAL→main checkpoint. SQLite can return busy if another connection/read is still referencing the WAL; retry
     * briefly and report failure. */
    suspend fun checkpoint(): Boolean = withContext(Dispatchers.IO) {
        for (attempt in 0 until CHECKPOINT_ATTEMPTS) {
            // Three attempts with 50 ms between them give at most 100 ms of waiting.
            if (attempt > 0) delay(CHECKPOINT_RETRY_MS)
            // Column 0 is SQLite's busy flag, where 0 means complete. No row counts as busy.
            val busy = db.openHelper.writableDatabase
                .query("PRAGMA wal_checkpoint(TRUNCATE)").use { c ->
                    if (c.moveToFirst()) c.getInt(0) else 1
                }
            if (busy == 0) return@withContext true
        }
        false
    }

    suspend fun deleteMessage(id: String) = run { db.messages().deleteById(id); Unit }

    suspend fun deleteContact(id: String) =
        run { db.contacts().delete(id); Unit }

    suspend fun deleteContactAndMessages(id: String) = run {
        // Both deletes share one transaction, so either both apply or neither does.
        db.messages().deleteFor(id)
        db.contacts().delete(id)
        Unit
    }

    suspend fun deleteRequest(identity: String) = run {
        db.requests().delete(identity); Unit
    }

    suspend fun deleteOldestRequests(n: Int) =
        run { db.requests().deleteOldest(n); Unit }

    suspend fun unblock(identity: String) = run { db.blocked().delete(identity); Unit }

    /** Retention prune: delete tombstones whose wall-clock-hour
     *  bucket predates [cutoffHour], bounding the dedupe table. Run through
     *  `run{}` so the secure_delete + checkpoint discipline applies
     *  uniformly to this tombstone-table mutation like every other purge. */
    suspend fun purgeTombstonesBefore(cutoffHour: Long) =
        run { db.tombstones().purgeBefore(cutoffHour); Unit }

    /** Clears every table. */
    suspend fun deleteEverything() = run {
        db.messages().deleteAll()
        db.requests().deleteAll()
        db.blocked().deleteAll()
        db.tombstones().deleteAll()
        db.contacts().deleteAll()
        Unit
    }

    private companion object {
        const val CHECKPOINT_ATTEMPTS = 3
        const val CHECKPOINT_RETRY_MS = 50L
    }
}
