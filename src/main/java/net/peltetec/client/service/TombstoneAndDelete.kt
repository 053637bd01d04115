package net.peltetec.client.service

import net.peltetec.client.model.db.RequestEntity
import net.peltetec.client.model.db.TombstoneEntity

// Tombstone the identity at the later of [prior] and the request's issued hour, then drop the row.
internal suspend fun RequestService.tombstoneAndDelete(key: String, prior: Long, r: RequestEntity) {
    // maxOf keeps the tombstone hour from going backwards: prior 10, issuedHour 7 stores 10.
    db.tombstones().upsert(TombstoneEntity(key, maxOf(prior, r.issuedHour)))
    dao.delete(key)
}
