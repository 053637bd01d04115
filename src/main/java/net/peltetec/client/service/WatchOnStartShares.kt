package net.peltetec.client.service

import net.peltetec.client.service.storage.ShareTemp

/** Removes shared temp files older than one minute. */
internal fun AppGraph.watchOnStartShares() {
    shareTemp.removeOlderThan(ShareTemp.STALE_MS)
}
