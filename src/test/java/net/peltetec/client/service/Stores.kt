/*
 * Builds, for each test instance, a fresh Room database in its own randomly named file under the
 * app's files directory, with the sealer, purge, contact service and message store all over that
 * one database. The core is a dynamic proxy of CoreApi: each call looks up an answer by method
 * name, so a test decides results only for the methods it names. Tests add contacts through
 * contact() and read them back through the shared services.
 */
package net.peltetec.client.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID
import net.peltetec.client.core.CoreApi
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.model.db.PelteTecDatabase
import net.peltetec.client.service.storage.MessageSealer
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.Purge

/**
 * The area's stores over a real Room database file, and a core that answers only what a test
 * names (by method name); any other call gets false, 0 or null. No native core here.
 */
internal class Stores(answers: Map<String, (Array<Any?>) -> Any?> = emptyMap()) {
    val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The random name keeps each instance's database apart from the others in the same run.
     */
    val db = PelteTecDatabase.open(context, File(context.filesDir, "${UUID.randomUUID()}.db"))
    /**
     * A fixed 32-byte key of sevens, so sealing needs no key store.
     */
    val sealer = MessageSealer(dek = { ByteArray(32) { 7 } })
    val purge = Purge(db)
    val core = fakeCore(answers)
    val contacts = ContactService(db, core, purge = purge)
    val messages = MessageStore(db, sealer, purge)

    /**
     * Inserts a contact with the given identity, a fixed key string and a time of 1,000 ms, and
     * returns the inserted row.
     */
    suspend fun contact(identity: String, name: String = "Ada"): ContactEntity =
        ContactEntity.new(UUID.randomUUID().toString(), name, identity, "cd".repeat(32), 1_000L)
            .also { db.contacts().insert(it) }

    companion object {
        /**
         * A missing answer, or one returning null, falls to the defaults: false, 0 or 0L for
         * primitive returns, so unboxing never meets null, and null for the rest. args is null for
         * methods without parameters, hence the empty array.
         */
        fun fakeCore(answers: Map<String, (Array<Any?>) -> Any?>): CoreApi =
            Proxy.newProxyInstance(CoreApi::class.java.classLoader, arrayOf(CoreApi::class.java)) { _, m, args ->
                answers[m.name]?.invoke(args ?: emptyArray()) ?: when (m.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            } as CoreApi
    }
}
