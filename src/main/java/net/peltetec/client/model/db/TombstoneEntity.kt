package net.peltetec.client.model.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per identity key; purges compare issuedHour against a cutoff hour.
 */
@Entity(tableName = "contact_tombstones")
data class TombstoneEntity(
    @PrimaryKey val identityKey: String,
    val issuedHour: Long,
) {
    // Never render the tombstoned identity key in the default data-class dump.
    override fun toString(): String = "TombstoneEntity(redacted)"
}
