/*
 * Defines authenticated encryption bound to associated data: seal output is opened with the same
 * aad, and the key can be checked for and removed.
 */
package net.peltetec.client.service.keys

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Seal/open seam for authenticated encryption with associated data: [seal] produces a blob
 * that [open] reverses under the same [aad].
 */
interface Aead {
    /**
     * Declares no checked exceptions, unlike open.
     */
    fun seal(plain: ByteArray, aad: ByteArray): ByteArray

    /**
     * Java callers must handle each keystore and cipher failure listed here, and can catch
     * KeyGoneException apart from them.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        KeyGoneException::class,
    )
    fun open(blob: ByteArray, aad: ByteArray): ByteArray

    /**
     * Checking for the key can itself throw keystore-loading errors instead of returning false.
     */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    fun hasKey(): Boolean

    /**
     * Returns nothing, so callers cannot tell whether removal succeeded.
     */
    fun deleteKey()
}
