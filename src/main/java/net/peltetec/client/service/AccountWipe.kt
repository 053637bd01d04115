package net.peltetec.client.service

import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.storage.MediaFiles
import net.peltetec.client.service.storage.ShareTemp

/**
 * Identity step: deletes the seed, the pending-rotation seed, the own-rotation record, the device
 * key and the pinned contact keys, then fails if any of the deletions did not succeed.
 */
internal fun identityWipeStep(
    vault: IdentityVault,
    rotationStore: OwnRotationStore,
    deleteDeviceKey: () -> Boolean,
    wipePins: () -> Unit,
): suspend () -> Unit = {
    val seedGone = vault.deleteSeed()
    val pendingGone = vault.deletePendingRotationSeed()
    val rotationGone = rotationStore.wipe()
    val deviceKeyGone = deleteDeviceKey()
    wipePins()
    check(seedGone && pendingGone && rotationGone && deviceKeyGone) { "identity keys remain" }
}

/**
 * Media step: wipes every managed media file and verifies the store is empty. Takes the store
 * lazily so it is only obtained when the step runs.
 */
internal fun mediaWipeStep(files: () -> MediaFiles): suspend () -> Unit = {
    val store = files()
    store.removeAll()
    check(store.isEmpty()) { "media files remain" }
}

/** Eager convenience for callers that already hold a store. */
internal fun mediaWipeStep(files: MediaFiles): suspend () -> Unit = mediaWipeStep({ files })

/**
 * Share-temp step: removes the temporary share copies and verifies none remain.
 */
internal fun shareWipeStep(temp: ShareTemp): suspend () -> Unit = {
    temp.removeAll()
    check(temp.isEmpty()) { "share copies remain" }
}
