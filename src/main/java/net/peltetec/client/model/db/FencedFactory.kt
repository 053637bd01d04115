package net.peltetec.client.model.db

import androidx.sqlite.db.SupportSQLiteOpenHelper

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps every open helper made by [delegate] in a [FencedHelper] that shares the [closed] flag,
 * so database access is refused once the flag is set.
 */
internal class FencedFactory(
    private val delegate: SupportSQLiteOpenHelper.Factory,
    private val closed: AtomicBoolean,
) : SupportSQLiteOpenHelper.Factory {
    /**
     * Every helper gets the same flag object, so setting it once refuses access through all
     * helpers this factory has made.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FencedHelper(delegate.create(configuration), closed)
}
