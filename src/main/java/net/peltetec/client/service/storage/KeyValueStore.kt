/*
 * Declares a string-keyed settings store with batch writes that report success as a Boolean and
 * single writes that return nothing.
 */
package net.peltetec.client.service.storage

interface KeyValueStore {
    fun getString(key: String): String?

    fun getBoolean(
        key: String,
        default: Boolean = false,
    ): Boolean

    fun putStringsNow(values: Map<String, String?>): Boolean

    fun putBooleansNow(values: Map<String, Boolean>): Boolean

    fun putString(key: String, value: String?)

    fun putBoolean(key: String, value: Boolean)

    fun putBooleanNow(key: String, value: Boolean)

    fun remove(key: String)

    fun clear()

    fun keys(): Set<String>

    fun clearExcept(keep: Set<String>): Boolean
}
