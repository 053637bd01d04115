/*
 * Defines the Room row for the contacts table, keyed by a string id, holding a contact's name, key
 * strings, verification timestamps and activity times. The companion factory builds a fresh row
 * with only the two given keys set, key version 0, every other nullable field null and
 * everEstablished false. toString hides all values, so a logged row shows no keys.
 */
package net.peltetec.client.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val id: String,
    val displayName: String,
    val identityKey: String,
    val agreementKey: String,
    val kemKey: String?,
    val cardSignature: String?,
    val keyVersion: Int,
    val deviceKey: String?,
    val deviceKeySignature: String?,
    val deviceKeyHardware: Boolean?,
    val keySource: String,
    val keyMismatchAt: Long?,
    val safetyNumberComparedAt: Long?,
    val everEstablished: Boolean,
    val addedAt: Long,
    val lastMessageAt: Long?,
    val isMuted: Boolean = false,
) {
    override fun toString(): String = "ContactEntity(redacted)"

    companion object {
        /**
         * A mixed-case key such as "AB12" is saved as "ab12". isMuted keeps its default of false,
         * and keySource is "exchanged" unless the caller passes another value.
         */
        fun new(
            id: String,
            name: String,
            identity: String,
            agreement: String,
            now: Long,
            keySource: String = "exchanged",
        ): ContactEntity = ContactEntity(
            id = id,
            displayName = name,
            // Keys are stored in lowercase.
            identityKey = identity.lowercase(),
            agreementKey = agreement.lowercase(),
            kemKey = null,
            cardSignature = null,
            keyVersion = 0,
            deviceKey = null,
            deviceKeySignature = null,
            deviceKeyHardware = null,
            keySource = keySource,
            keyMismatchAt = null,
            safetyNumberComparedAt = null,
            everEstablished = false,
            addedAt = now,
            lastMessageAt = null,
        )
    }
}
