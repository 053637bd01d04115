/*
 * Checks that UpdateChecker refuses a manifest signed by a freshly generated key rather than the
 * pinned one, and accepts the same bytes under a verifier for that key. A fake UpdateHttp serves
 * the manifest at MANIFEST_URL and the Base64 signature at any other URL. Before each test an
 * Ed25519 check built on the JDK is installed, and it is removed after.
 */
package net.peltetec.client.service.update

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The update manifest is trusted only under the pinned Ed25519 key. */
class UpdateCheckerTest {
    /**
     * A new key pair per test instance, so it never matches the pinned key.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /** The raw key is the last 32 bytes of its X.509 form, after a fixed 12-byte prefix. */
    private val ownKeyB64 = Base64.getEncoder().encodeToString(keys.public.encoded.copyOfRange(12, 44))
    /**
     * A fixed clock; the manifest expires a day, 86,400,000 ms, later, so it is current at this
     * time.
     */
    private val now = 1_700_000_000_000L

    private val manifest = """
        {"versionName":"2.0","versionCode":15,
         "url":"https://assets.updates.example/android/peltetec-15.apk",
         "sha256":"${"ab".repeat(32)}","size":1000,
         "expires":"${java.time.Instant.ofEpochMilli(now + 86_400_000L)}"}
    """.trimIndent().toByteArray()
    /**
     * Signs exactly the manifest bytes the fake server returns.
     */
    private val signature = Signature.getInstance("Ed25519").run {
        initSign(keys.private)
        update(manifest)
        Base64.getEncoder().encodeToString(sign())
    }

    private val http = object : UpdateHttp {
        override fun get(url: String): UpdateResponse {
            // The signature is served as the bytes of its Base64 text.
            val body = if (url == UpdateChecker.MANIFEST_URL) manifest else signature.toByteArray()
            // Status 200, with the body's length as its size.
            return UpdateResponse(200, body.size.toLong(), body.inputStream())
        }
    }

    @Before
    fun installEd25519() = UpdateChecker.installEd25519 { key, message, sig ->
        val spec = X509EncodedKeySpec(X509_ED25519_PREFIX + key)
        Signature.getInstance("Ed25519").run {
            initVerify(KeyFactory.getInstance("Ed25519").generatePublic(spec))
            update(message)
            verify(sig)
        }
    }

    @After
    fun uninstall() = UpdateChecker.installEd25519(null)

    @Test
    fun manifestSignedByAnotherKeyIsRefused() = runBlocking {
        // The default verifier checks under the pinned key and reports this signature invalid.
        assertEquals(UpdateCheckResult.Error("manifest signature invalid"), UpdateChecker.check(http, nowMs = now))
        // The same bytes pass under the key that signed them, so it is the key that refuses.
        val ownKey = SignatureVerifier { m, s -> UpdateChecker.verifySignature(m, s, ownKeyB64) }
        assertTrue(UpdateChecker.check(http, ownKey, now) is UpdateCheckResult.UpdateAvailable)
    }

    private companion object {
        val X509_ED25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    }
}
