package net.peltetec.client.model.db

/**
 * A request together with its SQLite rowid.
 */
data class RequestWithRowId(val localId: Long, val request: RequestEntity) {
    // Keep the request's fields out of the default data-class rendering.
    override fun toString(): String = "RequestWithRowId(redacted)"
}
