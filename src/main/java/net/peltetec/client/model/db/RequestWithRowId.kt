package net.peltetec.client.model.db

import androidx.room.ColumnInfo
import androidx.room.Embedded

/**
 * A request together with its SQLite rowid.
 */
data class RequestWithRowId(@ColumnInfo(name = "rowId") val localId: Long, @Embedded val request: RequestEntity) {
    // Keep the request's fields out of the default data-class rendering.
    override fun toString(): String = "RequestWithRowId(redacted)"
}
