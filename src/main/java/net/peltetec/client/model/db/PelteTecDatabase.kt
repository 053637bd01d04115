package net.peltetec.client.model.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers

@Database(
    entities = [ContactEntity::class, RequestEntity::class, BlockedEntity::class,
        MessageEntity::class, TombstoneEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class PelteTecDatabase : RoomDatabase() {
    abstract fun contacts(): ContactDao
    abstract fun requests(): RequestDao
    abstract fun blocked(): BlockedDao
    abstract fun messages(): MessageDao
    abstract fun tombstones(): TombstoneDao

    // Set once the database has been closed for a wipe; shared with the open helper factory.
    private var closedForGood = AtomicBoolean(false)

    // Marks the database as closed for good, then closes it.
    fun closeForWipe() {
        // Set before close() so the flag passed to FencedFactory already reads true while the
        // close runs.
        closedForGood.set(true)
        close()
    }

    companion object {
        // One-time VACUUM gate, kept in shared preferences outside the database.
        private const val HOUSEKEEPING_PREFS = "peltetec_db_housekeeping"
        /**
         * Renaming this key makes every existing install run VACUUM once more on its next open.
         */
        private const val KEY_VACUUM_DONE = "vacuum_done_fix3"

        // Allocates one flag per call and hands it to both the factory and
        // this handle, so the two sides of the fence share it.
        fun open(context: Context, file: File): PelteTecDatabase {
            val closed = AtomicBoolean(false)
            val path = file.absolutePath
            // The gate sits in app-wide preferences and is keyed only by KEY_VACUUM_DONE, not by
            // file path.
            val housekeeping = context.getSharedPreferences(HOUSEKEEPING_PREFS, Context.MODE_PRIVATE)
            val db = Room.databaseBuilder(
                context, PelteTecDatabase::class.java, path,
            )
                .openHelperFactory(FencedFactory(FrameworkSQLiteOpenHelperFactory(), closed))
                // Room's own invalidation refresh, still running when the wipe fences the
                // database, ends quietly; its failures while the database is open still throw.
                .setQueryCoroutineContext(
                    Dispatchers.IO + CoroutineExceptionHandler { _, e -> if (!closed.get()) throw e },
                )
                .addCallback(
                    object : RoomDatabase.Callback() {
                        // Runs on every open because secure_delete is a per-connection setting
                        // that is not stored in the file.
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            // SQLite does not zero a deleted page unless told to.
                            db.query("PRAGMA secure_delete = ON").use { it.moveToFirst() }
                            // One-time compaction, run once per database rather than on every open.
                            if (!housekeeping.getBoolean(KEY_VACUUM_DONE, false)) {
                                // VACUUM cannot run inside a transaction.
                                db.query("VACUUM").use { it.moveToFirst() }
                                // Written only after VACUUM returns, so a throwing VACUUM leaves
                                // it unset and the next open retries. Since apply() is
                                // asynchronous, a crash here can repeat the VACUUM once.
                                housekeeping.edit().putBoolean(KEY_VACUUM_DONE, true).apply()
                            }
                        }
                    },
                )
                .build()
            // Swaps the handle's initial flag for the one given to FencedFactory, so closeForWipe
            // flips the flag the factory holds.
            db.closedForGood = closed
            return db
        }
    }
}
