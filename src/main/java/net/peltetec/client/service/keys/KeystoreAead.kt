package net.peltetec.client.service.keys

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The AES-256-GCM wrapping key in AndroidKeyStore (alias [ALIAS]), StrongBox-backed when
 * preferred and available, otherwise falling back to a regular Keystore key. No user
 * authentication or unlocked device is required. A sealed blob is the IV followed by the
 * ciphertext and tag.
 */
class KeystoreAead(
    private val alias: String = ALIAS,
    private val preferStrongBox: Boolean = false,
) : Aead {
    companion object {
        const val ALIAS = "net.peltetec.client.wrap.v1"
        private const val PROVIDER = "AndroidKeyStore"
        private const val TRANSFORM = "AES/GCM/NoPadding"
    }

    /**
     * AndroidKeyStore must be loaded with a null parameter before it can be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    override fun hasKey(): Boolean = KeystoreOps.serial { keyStore().containsAlias(alias) }

    private fun spec(strongBox: Boolean) = KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
    )
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .setUserAuthenticationRequired(false)
        .setUnlockedDeviceRequired(false)
        .setIsStrongBoxBacked(strongBox)
        .build()

    private fun create(): SecretKey {
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        if (preferStrongBox) {
            // StrongBox may be unavailable: fall back to a non-StrongBox key, but let any
            // other failure propagate.
            return try {
                gen.init(spec(strongBox = true))
                gen.generateKey()
            } catch (e: StrongBoxUnavailableException) {
                gen.init(spec(strongBox = false))
                gen.generateKey()
            }
        }
        gen.init(spec(strongBox = false))
        return gen.generateKey()
    }

    private fun existing(): SecretKey? = keyStore().getKey(alias, null) as SecretKey?

    override fun seal(plain: ByteArray, aad: ByteArray): ByteArray = KeystoreOps.serial {
        // The key is created lazily on the first seal; open never creates one.
        val key = existing() ?: create()
        val cipher = Cipher.getInstance(TRANSFORM)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val sealed = cipher.doFinal(plain)
        // The Keystore picks a random IV because randomized encryption is required; it is
        // prepended so open can read it back.
        cipher.iv + sealed
    }

    override fun open(blob: ByteArray, aad: ByteArray): ByteArray = KeystoreOps.serial {
        // A missing key surfaces as KeyGoneException, which KeystoreFailure.isGone maps to Missing
        // in the vault.
        val key = existing() ?: throw KeyGoneException()
        // 12-byte IV plus 16-byte tag.
        require(blob.size > 28) { "blob too short" }
        val cipher = Cipher.getInstance(TRANSFORM)
        // This uses a 128-bit tag, and the IV is the first 12 bytes of the blob.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
        cipher.updateAAD(aad)
        // Decrypts the ciphertext with its trailing tag; a wrong AAD or an altered blob fails the
        // tag check.
        cipher.doFinal(blob, 12, blob.size - 12)
    }

    override fun deleteKey() = KeystoreOps.serial { keyStore().deleteEntry(alias) }
}
