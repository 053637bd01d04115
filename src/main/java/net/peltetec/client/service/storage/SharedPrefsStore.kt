package net.peltetec.client.service.storage

import android.content.SharedPreferences

/**
 * The Android [KeyValueStore] backed by SharedPreferences. The `...Now` writes and the
 * clears use `commit()`, so they block until written.
 */
class SharedPrefsStore(private val prefs: SharedPreferences) : KeyValueStore {

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String?) {
        prefs.edit().apply {
            // A null value removes the key, so a later getString returns null.
            if (value == null) remove(key) else putString(key, value)
        }.apply()
    }

    /**
     * The default is returned only when the key is absent.
     */
    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    // commit() writes synchronously, unlike apply().
    override fun putBooleanNow(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).commit()
    }

    override fun putBooleansNow(values: Map<String, Boolean>): Boolean = prefs.edit().apply {
        // All values land in one commit, so they are written together or not at all.
        values.forEach { (k, v) -> putBoolean(k, v) }
    }.commit()

    override fun putStringsNow(values: Map<String, String?>): Boolean = prefs.edit().apply {
        values.forEach { (k, v) -> if (v == null) remove(k) else putString(k, v) }
    }.commit()

    override fun keys(): Set<String> = prefs.all.keys

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    override fun clear() {
        // Synchronous, like clearExcept.
        prefs.edit().clear().commit()
    }

    override fun clearExcept(keep: Set<String>): Boolean {
        val editor = prefs.edit()
        // Use the live `all` snapshot of keys, filtering out the kept set.
        prefs.all.keys.forEach { k -> if (k !in keep) editor.remove(k) }
        // Only keys present in that snapshot are removed; the result is commit()'s, false when the
        // write failed.
        return editor.commit()
    }
}
