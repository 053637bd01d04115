package net.peltetec.client.service.keys

import android.os.Build
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Collections

/**
 * Generation packaging around the AEAD bridge.
 *
 * Each generation holds ONE 32-byte SWK, sealed 1:1 under a per-generation Keystore key `peltetec.swk.<n>`,
 * persisted `swk.<n>.v1`. The StrongBox denylist is per-model and never wiped here.
 */
class SwkVault(
    private val files: WrappedFiles,
    private val aeadFor: (alias: String, preferStrongBox: Boolean) -> Aead = { a, sb -> KeystoreAead(a, sb) },
    private val levelOf: (alias: String) -> SwkGuarantee = { a -> defaultLevelOf(a) },
    private val aliases: () -> List<String> = { defaultAliases() },
    private val random: () -> ByteArray = { ByteArray(32).also { SecureRandom().nextBytes(it) } },
    private val deviceModel: () -> String = { Build.MODEL },
    private val denylisted: (key: String) -> Boolean,
    private val denylist: (key: String) -> Unit,
) {
    fun alias(generation: Int) = "$ALIAS_PREFIX$generation"

    // Generation 3 gives blob "swk.3.v1" and alias "peltetec.swk.3".
    fun blobName(generation: Int) = "$BLOB_PREFIX$generation$BLOB_SUFFIX"

    /** Sorted ascending by generation number. */
    @Throws(IOException::class)
    fun generations(): List<Int> =
        files.names()
            .filter { it.startsWith(BLOB_PREFIX) && it.endsWith(BLOB_SUFFIX) }
            .mapNotNull { it.removePrefix(BLOB_PREFIX).removeSuffix(BLOB_SUFFIX).toIntOrNull() }
            .sorted()

    /** Legacy = no generation blob on disk; false when the directory can't be listed. */
    fun legacyMode(): Boolean = try {
        // An unreadable directory must not pass for legacy, so a listing failure answers false.
        generations().isEmpty()
    } catch (_: IOException) {
        false
    }

    /** The newest generation's SWK, or null when there is none, the listing fails or it doesn't load. */
    fun currentSwk(): ByteArray? =
        try { generations().lastOrNull() } catch (_: IOException) { null }
            ?.let { (loadSwk(it) as? SecretLoad.Present)?.bytes }

    fun loadSwk(generation: Int): SecretLoad {
        val wrapped = try {
            files.read(blobName(generation))
        } catch (_: IOException) {
            // A transient FS error is NOT a destructive category.
            return SecretLoad.Unavailable
        } ?: return SecretLoad.Absent
        // A blob of the wrong length is reported Missing before the Keystore is asked, since it is
        // damaged rather than temporarily unreadable.
        if (wrapped.size != SWK_BLOB_SIZE) {
            RLog.w(LogEvent.WRAPPED_KEY_DAMAGED)
            return SecretLoad.Missing
        }
        return try {
            SecretLoad.Present(aead(alias(generation)).open(wrapped, SWK_AAD))
        } catch (t: Throwable) {
            // Only failures KeystoreFailure.isGone classifies as a vanished key become Missing;
            // any other failure stays Unavailable, so a passing Keystore error is not taken as key
            // loss.
            if (KeystoreFailure.isGone(t)) SecretLoad.Missing else SecretLoad.Unavailable
        }
    }

    fun freshSwk(): ByteArray = random()

    /** Seal [swk] under the Keystore key `peltetec.swk.<generation>`; persist blob 1:1. */
    fun createGeneration(generation: Int, swk: ByteArray): SwkGuarantee {
        require(swk.size == SWK_SIZE) { "swk must be $SWK_SIZE bytes" }
        // Sealing happens before the write; a failed atomic write throws IOException and no
        // guarantee is returned.
        files.write(blobName(generation), aead(alias(generation)).seal(swk, SWK_AAD))
        return levelOf(alias(generation))
    }

    fun levelOfGeneration(generation: Int): SwkGuarantee = levelOf(alias(generation))

    /** Delete just the Keystore key. True on success, false when the retirement is deferred. */
    fun retire(generation: Int): Boolean {
        return try {
            // The blob stays on disk; deleteBlob removes it separately.
            aead(alias(generation)).deleteKey()
            true
        } catch (t: Throwable) {
            RLog.w(LogEvent.SWK_RETIREMENT_DEFERRED)
            false
        }
    }

    fun deleteBlob(generation: Int): Boolean = files.delete(blobName(generation))

    /** Wipe helper: drop every generation alias. The denylist flag is never touched. */
    fun deleteAllGenerationAliases() {
        // Only aliases with the generation prefix are deleted; a deleteKey failure stops the loop
        // and propagates.
        aliases().filter { it.startsWith(ALIAS_PREFIX) }.forEach { aead(it).deleteKey() }
    }

    fun strongBoxDeniedForThisModel(): Boolean = denylisted("$DENYLIST_KEY_PREFIX${deviceModel()}")

    fun denyStrongBoxForThisModel() {
        denylist("$DENYLIST_KEY_PREFIX${deviceModel()}")
    }

    // The denylist is read on every call, so denyStrongBoxForThisModel affects the next Aead
    // built.
    private fun aead(alias: String) = aeadFor(alias, !strongBoxDeniedForThisModel())

    companion object {
        const val ALIAS_PREFIX = "peltetec.swk."
        const val BLOB_PREFIX = "swk."
        const val BLOB_SUFFIX = ".v1"
        const val DENYLIST_KEY_PREFIX = "swk_sb_denylist_"
        /** Size of one sealed SWK blob. */
        const val SWK_BLOB_SIZE = 60
        private const val SWK_SIZE = 32
        private val SWK_AAD = "peltetec/android/swk/v1".toByteArray()
        private const val PROVIDER = "AndroidKeyStore"

        internal fun defaultLevelOf(alias: String): SwkGuarantee = try {
            val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
            val key = ks.getKey(alias, null)
            // A missing alias makes key null and key.algorithm throws, which lands in the TEE
            // fallback below.
            val info = KeyFactory.getInstance(key.algorithm, PROVIDER)
                .getKeySpec(key, KeyInfo::class.java)
            if (info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                SwkGuarantee.STRONGBOX
            } else {
                SwkGuarantee.TEE
            }
        } catch (_: Throwable) {
            SwkGuarantee.TEE // unknown/undeterminable reads as TEE
        }

        internal fun defaultAliases(): List<String> =
            Collections.list(KeyStore.getInstance(PROVIDER).apply { load(null) }.aliases())
    }
}
