package net.peltetec.client.service.keys

import java.io.IOException
import java.security.SecureRandom
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * The on-disk seed and DEK envelopes, parametrized on an [Aead] so the envelope logic never
 * sees raw Keystore calls. A DEK is never minted while stored data may already exist.
 */
class IdentityVault(
    private val files: WrappedFiles,
    private val aead: Aead,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val storedDataMayExist: () -> Boolean = { false },
) : RotationSeedVault {
    companion object {
        const val SEED_FILE = "seed.v1"
        const val PENDING_SEED_FILE = "seed-pending-rotation.v1"
        const val DEK_FILE = "dek.v1"
        /**
         * Blob sizes are the plaintext plus WRAP_OVERHEAD: 64 + 28 = 92 for a seed, 32 + 28 = 60
         * for a DEK.
         */
        const val SEED_BLOB_SIZE = 92
        const val DEK_BLOB_SIZE = 60
        /**
         * A 12-byte GCM IV plus a 16-byte tag, as KeystoreAead lays out a sealed blob.
         */
        private const val WRAP_OVERHEAD = 28
        private const val SEED_SIZE = 64
        private const val DEK_SIZE = 32
        private val SEED_AAD = "peltetec/android/seed/v1".toByteArray()
        private val PENDING_SEED_AAD = "peltetec/android/seed-pending-rotation/v1".toByteArray()
        private val DEK_AAD = "peltetec/android/dek/v1".toByteArray()
        /**
         * This allows up to three open attempts in total, with at most 400 ms of sleep between
         * them.
         */
        val OPEN_RETRY_DELAYS_MS = listOf(100L, 300L)
    }

    // Holds a private copy; callers only ever receive copies of it.
    @Volatile private var cachedDek: ByteArray? = null

    fun hasSeed() = files.exists(SEED_FILE)

    @Synchronized
    fun storeSeed(seed: ByteArray) {
        // A stored seed is never overwritten here; replaceSeed is the only path that overwrites
        // SEED_FILE.
        check(!files.exists(SEED_FILE)) { "an identity is already stored" }
        require(seed.size == SEED_SIZE) { "seed must be 64 bytes" }
        files.write(SEED_FILE, aead.seal(seed, SEED_AAD))
    }

    /** Missing when the key is gone *or* the blob is the wrong size. */
    fun loadSeed(): SecretLoad = load(SEED_FILE, SEED_AAD, SEED_BLOB_SIZE)

    @Synchronized
    override fun storePendingRotationSeed(seed: ByteArray) {
        check(!files.exists(PENDING_SEED_FILE)) { "a rotation seed is already pending" }
        require(seed.size == SEED_SIZE) { "seed must be 64 bytes" }
        files.write(PENDING_SEED_FILE, aead.seal(seed, PENDING_SEED_AAD))
    }

    override fun loadPendingRotationSeed(): SecretLoad =
        load(PENDING_SEED_FILE, PENDING_SEED_AAD, SEED_BLOB_SIZE)

    @Synchronized
    override fun deletePendingRotationSeed(): Boolean = files.delete(PENDING_SEED_FILE)

    @Synchronized
    override fun replaceSeed(seed: ByteArray) {
        require(seed.size == SEED_SIZE) { "seed must be 64 bytes" }
        files.write(SEED_FILE, aead.seal(seed, SEED_AAD))
    }

    @Synchronized
    fun loadOrCreateDek(): SecretLoad {
        // Hand out a copy so a caller zeroing its bytes does not wipe the cache.
        cachedDek?.let { return SecretLoad.Present(it.copyOf()) }
        // A presence error gives Unavailable and never a new DEK, since the file may still exist.
        val dekFilePresence = try {
            files.presence(DEK_FILE)
        } catch (e: IOException) {
            return SecretLoad.Unavailable
        }
        if (dekFilePresence == Presence.ABSENT) {
            // No DEK file: if stored data may already exist, a freshly minted DEK could not
            // belong to it, so fail closed instead of creating one.
            if (storedDataMayExist()) return SecretLoad.Missing
            val dek = ByteArray(DEK_SIZE).also { SecureRandom().nextBytes(it) }
            return try {
                files.write(DEK_FILE, aead.seal(dek, DEK_AAD))
                // The cached DEK stays in memory until forgotten, so the caller gets a copy.
                cachedDek = dek
                SecretLoad.Present(dek.copyOf())
            } catch (t: Throwable) {
                // Zero the DEK on every failure path, not just success.
                dek.fill(0)
                if (KeystoreFailure.isGone(t)) SecretLoad.Missing else SecretLoad.Unavailable
            }
        }
        val fromFile = load(DEK_FILE, DEK_AAD, DEK_BLOB_SIZE)
        if (fromFile is SecretLoad.Present) {
            // Same invariant as the create branch: cache a private copy, return the original.
            cachedDek = fromFile.bytes.copyOf()
        } else if (fromFile == SecretLoad.Absent) {
            // The file was reported present but could not be found on read.
            return SecretLoad.Missing
        }
        return fromFile
    }

    /**
     * Zero and drop the in-memory DEK copy; the next [loadOrCreateDek] reloads from the wrapped
     * `dek.v1` file.
     */
    @Synchronized
    fun forgetDek() {
        cachedDek?.fill(0)
        cachedDek = null
    }

    @Synchronized
    fun deleteSeed() = files.delete(SEED_FILE)

    @Synchronized
    fun deleteDekAndKey(): Boolean {
        // Drop the cached DEK, wipe the wrapped files, then delete the Keystore key.
        forgetDek()
        // Only the wipe result is returned; deleteKey runs regardless and its outcome is not
        // reported.
        val wiped = files.wipeDir()
        aead.deleteKey()
        return wiped
    }

    /** Deletes everything; every part is attempted and each reports its own result. */
    @Synchronized
    fun deleteAll(): Boolean {
        // All three steps run before the results are combined, so one failure never skips the
        // rest.
        val seedGone = deleteSeed()
        val pendingSeedGone = deletePendingRotationSeed()
        val dekGone = deleteDekAndKey()
        return dekGone && seedGone && pendingSeedGone
    }

    /**
     * A read error maps to [SecretLoad.Unavailable], an absent file to [SecretLoad.Absent] and a
     * blob of the wrong size to [SecretLoad.Missing]; otherwise the blob is opened with retries.
     */
    private fun load(name: String, aad: ByteArray, exactSize: Int): SecretLoad {
        val blob = try {
            files.read(name)
        } catch (e: IOException) {
            return SecretLoad.Unavailable
        } ?: return SecretLoad.Absent
        // A wrong size is treated like a gone key, because retrying cannot repair the blob.
        return if (blob.size != exactSize) {
            RLog.w(LogEvent.WRAPPED_KEY_DAMAGED)
            SecretLoad.Missing
        } else {
            openWithRetries(blob, aad)
        }
    }

    /** Retries a failed open after each delay in [OPEN_RETRY_DELAYS_MS]; a gone key is not retried. */
    private fun openWithRetries(blob: ByteArray, aad: ByteArray): SecretLoad {
        var retry = 0
        while (true) {
            try {
                return SecretLoad.Present(aead.open(blob, aad))
            } catch (t: Throwable) {
                // A gone key does not come back, so this returns at once without sleeping.
                if (KeystoreFailure.isGone(t)) return SecretLoad.Missing
                // retry reaches the list size only after the third failed attempt.
                if (retry == OPEN_RETRY_DELAYS_MS.size) break
                try {
                    sleep(OPEN_RETRY_DELAYS_MS[retry])
                } catch (e: InterruptedException) {
                    // Restore the interrupt flag and stop retrying rather than keep sleeping.
                    Thread.currentThread().interrupt()
                    return SecretLoad.Unavailable
                }
                retry++
            }
        }
        RLog.w(LogEvent.KEYSTORE_UNAVAILABLE)
        return SecretLoad.Unavailable
    }
}
