// Stand-in for the phone's AndroidKeyStore, which Robolectric does not have: a JCA provider under
// that name with a KeyStore, an AES KeyGenerator and an EC KeyPairGenerator that take
// KeyGenParameterSpec, so that the app's key code (service/keys/) runs unchanged. Keys are plain
// software keys that the JDK's Cipher and Signature use as they are. Left out: hardware backing
// and StrongBox (asking for StrongBox throws StrongBoxUnavailableException, as on a phone
// without one), KeyInfo and the KeyFactory that gives it, user authentication and the other key
// restrictions, and importing keys. Entries live for the process, or in a file when one is given.
//
// Tests' setup and the launcher call AndroidKeyStoreStandIn.install() before the app starts.
package net.peltetec.client.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Properties
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

    /** Holds only the public key, which is all that callers of getCertificate read. */
    private class PublicKeyCertificate(private val pub: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = pub.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "PublicKeyCertificate(${pub.algorithm})"
        override fun getPublicKey(): PublicKey = pub
    }

    private val entries = LinkedHashMap<String, Entry>()
    private var file: File? = null

    /**
     * Registers the provider, replacing an earlier one (each Robolectric sandbox has its own
     * KeyGenParameterSpec). With [store], entries are read from and written to that file, so
     * keys outlive the process as they do on a phone.
     */
    @Synchronized
    fun install(store: File? = null) {
        file = store
        if (store != null) {
            entries.clear()
            if (store.isFile) read(store)
        }
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "pelteTec stand-in for AndroidKeyStore") {
        init {
            service("KeyStore", NAME) { StoreSpi() }
            service("KeyGenerator", "AES") { AesGeneratorSpi() }
            service("KeyPairGenerator", "EC") { EcGeneratorSpi() }
        }

        private fun service(type: String, algorithm: String, make: () -> Any) =
            putService(object : Service(this, type, algorithm, make.javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = make()
            })
    }

    private fun specOf(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

    @Synchronized
    private fun put(alias: String, entry: Entry) {
        entries[alias] = entry
        write()
    }

    private class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException()
            val bits = if (s.keySize > 0) s.keySize else 256
            val key = SecretKeySpec(StandInCrypto.randomBytes(bits / 8), "AES")
            put(s.keystoreAlias, Entry(key, null))
            return key
        }
    }

    private class EcGeneratorSpi : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialised")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException()
            val curve = (s.algorithmParameterSpec as? ECGenParameterSpec) ?: ECGenParameterSpec("secp256r1")
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(curve) }.generateKeyPair()
            put(s.keystoreAlias, Entry(pair.private, PublicKeyCertificate(pair.public)))
            return pair
        }
    }

    private class StoreSpi : KeyStoreSpi() {
        private fun entry(alias: String) = synchronized(AndroidKeyStoreStandIn) { entries[alias] }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entry(alias)?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entry(alias)?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entry(alias)?.certificate
        override fun engineGetCreationDate(alias: String): Date? = entry(alias)?.created
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("importing keys is left out")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("importing keys is left out")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("importing certificates is left out")
        override fun engineDeleteEntry(alias: String) = synchronized(AndroidKeyStoreStandIn) {
            entries.remove(alias)
            write()
        }
        override fun engineAliases(): Enumeration<String> =
            synchronized(AndroidKeyStoreStandIn) { Collections.enumeration(entries.keys.toList()) }
        override fun engineContainsAlias(alias: String) = entry(alias) != null
        override fun engineSize() = synchronized(AndroidKeyStoreStandIn) { entries.size }
        override fun engineIsKeyEntry(alias: String) = entry(alias) != null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            synchronized(AndroidKeyStoreStandIn) { entries.entries.firstOrNull { it.value.certificate == cert }?.key }
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    // The file: one line an alias, "aes:KEY" or "ec:PKCS8:X509", each part in Base64.

    private fun read(store: File) {
        val p = Properties().apply { store.inputStream().use(::load) }
        val b64 = Base64.getDecoder()
        for (alias in p.stringPropertyNames()) {
            val parts = p.getProperty(alias).split(':')
            entries[alias] = when (parts[0]) {
                "aes" -> Entry(SecretKeySpec(b64.decode(parts[1]), "AES"), null)
                else -> KeyFactory.getInstance("EC").let { f ->
                    Entry(
                        f.generatePrivate(PKCS8EncodedKeySpec(b64.decode(parts[1]))),
                        PublicKeyCertificate(f.generatePublic(X509EncodedKeySpec(b64.decode(parts[2])))),
                    )
                }
            }
        }
    }

    /** Holds the lock. */
    private fun write() {
        val store = file ?: return
        val b64 = Base64.getEncoder()
        val p = Properties()
        for ((alias, e) in entries) {
            p.setProperty(
                alias,
                if (e.key is PrivateKey) "ec:" + b64.encodeToString(e.key.encoded) + ":" + b64.encodeToString(e.certificate!!.publicKey.encoded)
                else "aes:" + b64.encodeToString(e.key.encoded),
            )
        }
        store.parentFile?.mkdirs()
        store.outputStream().use { p.store(it, "AndroidKeyStore stand-in") }
    }
}
