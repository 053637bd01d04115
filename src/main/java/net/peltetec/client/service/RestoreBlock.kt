package net.peltetec.client.service

import java.util.concurrent.CancellationException
import net.peltetec.client.model.db.BlockedEntity

/** Re-insert a block row and block its key in core. */
internal suspend fun ContactService.restoreBlockBody(row: BlockedEntity?) {
    // A null row is a no-op.
    row ?: return
    try {
        blocked.insert(row)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // the core block is set regardless
    }
    // This runs even if the insert failed, so the key stays blocked in core without a stored row.
    core.setPeerBlocked(row.identityKey, true)
}
