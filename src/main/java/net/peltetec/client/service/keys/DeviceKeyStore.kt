package net.peltetec.client.service.keys

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Device-bound signing key: a P-256 key in the Android Keystore, StrongBox-backed when
 * available; signing is ECDSA over SHA-256.
 *
 * NON-EXTRACTABLE: the private half never leaves the keystore; only the SEC1 public point
 * is exported.
 */
class DeviceKeyStore(
    private val dir: File,
    private val launchId: String,
    private val alias: String,
    private val keyStore: () -> KeyStore,
) {
    /**
     * Binds the real Android Keystore; the primary constructor takes a factory so the keystore can
     * be supplied.
     */
    constructor(dir: File, launchId: String, alias: String = ALIAS) : this(dir, launchId, alias, ::androidKeyStore)

    class Public(val sec1: ByteArray, val hardware: Boolean) {
        // Keeps the public point out of logs; only the hardware flag is printed.
        override fun toString() = "DeviceKeyStore.Public(<redacted>, hardware=$hardware)"
    }

    /** The existing public key, if any. Never creates, and never mutates the failure marker. */
    fun storedPublic(): Public? = stored().second

    /**
     * The device-bound public key under the launch-stable replacement policy. Creates an absent
     * slot; replaces a gone hardware entry; noting one failure only this launch, and replacing
     * only after a prior launch has written that note. An unnoted dead entry therefore refuses
     * WITHOUT deleting ANY stored device key, and a repeated failure replaces once, from disk.
     * Null on any failure.
     */
    fun loadOrCreate(): Public? = synchronized(LOCK) {
        val (state, existing) = stored()
        val failureFile = File(dir, UNUSABLE_FILE)
        // An unreadable marker counts as no note, so this launch refuses and tries to write one
        // instead of replacing.
        val notedLaunch = try {
            failureFile.takeIf(File::isFile)?.readText()
        } catch (_: Exception) {
            null
        }
        when (DeviceKeyPolicy.decide(state, notedLaunch, launchId)) {
            DeviceKeyDecision.USE_EXISTING -> {
                // A usable key clears any failure note, so a later failure has to span two
                // launches again.
                failureFile.delete()
                existing
            }
            DeviceKeyDecision.CREATE -> createdOrNull()
            // A new key is created only after both the entry and the marker are gone. onReplaced
            // fires only when the new key reads back.
            DeviceKeyDecision.REPLACE -> if (delete()) {
                createdOrNull()?.also { onReplaced() }
            } else {
                null
            }
            DeviceKeyDecision.REFUSE_THIS_LAUNCH -> {
                // Only the first refusing launch writes its id. A failed write is swallowed, so
                // the next launch refuses again instead of replacing.
                if (notedLaunch == null) {
                    try {
                        dir.mkdirs()
                        failureFile.writeText(launchId)
                    } catch (_: Exception) {
                    }
                }
                RLog.w(LogEvent.DEVICE_KEY_UNAVAILABLE)
                null
            }
        }
    }

    private fun createdOrNull(): Public? = try {
        create()
        // The key is read back from the keystore rather than taken from the generated pair; a
        // failed read yields null.
        storedPublic()
    } catch (_: Throwable) {
        RLog.w(LogEvent.DEVICE_KEY_UNAVAILABLE)
        null
    }

    private fun stored(): Pair<StoredKey, Public?> = try {
        synchronized(KeystoreOps.LOCK) {
            val ks = keyStore()
            val key = ks.getKey(alias, null)
            if (key == null) {
                StoredKey.ABSENT to null
            } else {
                // A present entry that is not a private key, or lacks an EC certificate, is
                // UNUSABLE, not ABSENT.
                val priv = key as? PrivateKey ?: return StoredKey.UNUSABLE to null
                val pub = (ks.getCertificate(alias)?.publicKey as? ECPublicKey)
                    ?: return StoredKey.UNUSABLE to null
                StoredKey.USABLE to Public(sec1(pub), isHardware(priv))
            }
        }
    } catch (t: Throwable) {
        (if (KeystoreFailure.isGone(t)) StoredKey.GONE else StoredKey.UNUSABLE) to null
    }

    /** Sign [message] with SHA256withECDSA, returned as raw `r‖s`; the platform emits DER,
     *  so it is re-encoded to the fixed-width form. Null on any failure. */
    fun sign(message: ByteArray): ByteArray? = runCatching {
        val der = synchronized(KeystoreOps.LOCK) {
            // A missing or non-private entry makes sign return null directly.
            val priv = keyStore().getKey(alias, null) as? PrivateKey ?: return null
            Signature.getInstance("SHA256withECDSA").run {
                initSign(priv)
                update(message)
                sign()
            }
        }
        // Conversion runs outside the keystore lock; a malformed DER signature yields null.
        EcdsaDer.toRaw(der)
    }.getOrNull()

    /** Destroy the keystore entry and the failure marker; true only if both are gone. */
    fun delete(): Boolean = synchronized(LOCK) {
        val keyDeleted = try {
            synchronized(KeystoreOps.LOCK) {
                keyStore().deleteEntry(alias)
            }
            true
        } catch (t: Throwable) {
            RLog.w(LogEvent.KEYSTORE_UNAVAILABLE)
            false
        }
        val failureFile = File(dir, UNUSABLE_FILE)
        // A marker that is already missing counts as deleted.
        val failureDeleted = failureFile.delete() || !failureFile.exists()
        keyDeleted && failureDeleted
    }

    private fun create(): KeyPair = synchronized(KeystoreOps.LOCK) {
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER)
        try {
            // StrongBox first, falling back to the regular Keystore.
            kpg.initialize(spec(strongBox = true))
            kpg.generateKeyPair()
        } catch (_: StrongBoxUnavailableException) {
            kpg.initialize(spec(strongBox = false))
            kpg.generateKeyPair()
        }
    }

    private fun spec(strongBox: Boolean): KeyGenParameterSpec =
        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .setUnlockedDeviceRequired(false)
            .setIsStrongBoxBacked(strongBox)
            .build()

    private fun isHardware(priv: PrivateKey): Boolean = runCatching {
        val info = KeyFactory.getInstance(priv.algorithm, PROVIDER)
            .getKeySpec(priv, KeyInfo::class.java)
        // TRUSTED_ENVIRONMENT(1)/STRONGBOX(2) are the hardware levels; UNKNOWN_SECURE (-1) is
        // an unknown level that can be assumed secure.
        info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX ||
            info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
            info.securityLevel == KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE
    }.getOrDefault(false)

    /** SEC1 UNCOMPRESSED point (`04‖X‖Y`, 32-byte coordinates). */
    private fun sec1(pub: ECPublicKey): ByteArray {
        // Fixes a value at 32 big-endian bytes. toByteArray may prepend a sign zero (33 bytes),
        // which is dropped; a 31-byte value gets one leading zero.
        fun fixed(n: java.math.BigInteger): ByteArray {
            val raw = n.toByteArray()
            return when {
                raw.size == 32 -> raw
                raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
                else -> ByteArray(32 - raw.size) + raw
            }
        }
        // 65 bytes in total: 1 + 32 + 32.
        return byteArrayOf(0x04) + fixed(pub.w.affineX) + fixed(pub.w.affineY)
    }

    /** Invoked after a successful replacement of the device key. */
    @Volatile
    var onReplaced: () -> Unit = {}

    companion object {
        const val ALIAS = "net.peltetec.client.device.v1"

        /** Launch identity shared by every DeviceKeyStore instance in this process. */
        val PROCESS_LAUNCH_ID: String = UUID.randomUUID().toString()

        private const val PROVIDER = "AndroidKeyStore"

        private const val UNUSABLE_FILE = "device-key-unusable"

        /**
         * Serialises loadOrCreate and delete across instances. It is always taken before
         * KeystoreOps.LOCK, never after.
         */
        private val LOCK = Any()

        private fun androidKeyStore(): KeyStore =
            KeyStore.getInstance(PROVIDER).apply { load(null) }
    }
}
