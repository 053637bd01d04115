/*
 * Guards database access behind a shared flag. The two database getters check the flag on each
 * call and throw ClosedForWipeException once it is set. The name, the write-ahead-logging setting
 * and close always go straight to the wrapped helper. The check covers only getting a database,
 * not handles returned earlier.
 */
package net.peltetec.client.model.db

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

import java.util.concurrent.atomic.AtomicBoolean

import net.peltetec.client.service.ClosedForWipeException

/**
 * Delegating helper; the writable and readable database accessors refuse once [closed] is set.
 * Everything else just delegates to [inner].
 */
internal class FencedHelper(
    private val inner: SupportSQLiteOpenHelper,
    private val closed: AtomicBoolean,
) : SupportSQLiteOpenHelper {

    override val databaseName: String? get() = inner.databaseName

    override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
        inner.setWriteAheadLoggingEnabled(enabled)
    }

    override val writableDatabase: SupportSQLiteDatabase
        get() {
            if (closed.get()) throw ClosedForWipeException()
            return inner.writableDatabase
        }

    override val readableDatabase: SupportSQLiteDatabase
        get() {
            if (closed.get()) throw ClosedForWipeException()
            return inner.readableDatabase
        }

    /**
     * close is not fenced, so it still runs after the flag is set.
     */
    override fun close() {
        inner.close()
    }
}
