package net.peltetec.client.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.peltetec.client.core.CoreApi
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.storage.SettingsStore

class IdentityCreator(
    private val core: CoreApi,
    private val vault: IdentityVault,
    private val settings: SettingsStore,
    private val warmStores: () -> Boolean = { true },
    private val finishPendingWipe: suspend () -> Boolean,
) {
    // Serializes create so two callers cannot both find no seed and each store one.
    private val lock = Mutex()

    /** Warms the stores on the IO dispatcher. */
    suspend fun warm() {
        withContext(Dispatchers.IO) { warmStores() }
    }

    /** True once no pending wipe remains. */
    suspend fun noWipeOwed(): Boolean = withContext(Dispatchers.IO) { finishPendingWipe() }

    suspend fun create(name: String): CreateResult = lock.withLock {
        withContext(Dispatchers.IO) {
            // A pending wipe must finish before a new identity is created.
            if (!finishPendingWipe()) return@withContext CreateResult.WipeOwed
            // An existing seed is never replaced; the call returns Existing and changes nothing.
            if (vault.hasSeed()) return@withContext CreateResult.Existing

            // A null seed stores nothing and reports Failed.
            val seed = core.generateIdentitySeed() ?: return@withContext CreateResult.Failed
            try {
                vault.storeSeed(seed)
            } catch (e: Throwable) {
                // A failed seed write is reported rather than thrown.
                return@withContext CreateResult.SaveFailed
            } finally {
                // Runs whether storeSeed succeeds or throws, so the seed bytes are zeroed on every
                // path.
                seed.fill(0)
            }

            // Create the data key now; its bytes are not needed here, so zero them.
            (vault.loadOrCreateDek() as? SecretLoad.Present)?.bytes?.fill(0)

            warmStores()
            settings.displayName = name.trim()
            // Public keys are read only after the seed has been stored.
            settings.ownIdentityKey = core.identityPubkey()
            settings.ownAgreementKey = core.agreementPubkey()
            CreateResult.Created
        }
    }
}
