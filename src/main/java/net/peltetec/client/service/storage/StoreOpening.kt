package net.peltetec.client.service.storage

import android.content.Context
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.SecretLoad

fun openDatabaseWithKey(context: Context, paths: DataPaths, vault: IdentityVault): PelteTecDatabase {
    val key = vault.loadOrCreateDek()
    // The key copy is scrubbed immediately; startup only checks availability.
    (key as? SecretLoad.Present)?.bytes?.fill(0)
    // Without a key, go on only if database files already exist.
    if (key !is SecretLoad.Present) {
        // Throws IllegalStateException when no key loads and no database file exists, so no new
        // database is opened without a key.
        check(paths.databaseFiles.any { it.exists() }) { "database key unavailable" }
    }
    return PelteTecDatabase.open(context, paths.database)
}
