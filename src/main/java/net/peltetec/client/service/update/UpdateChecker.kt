package net.peltetec.client.service.update

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.time.Instant
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.peltetec.client.service.storage.SettingsStore

import org.json.JSONObject

/**
 * Update checker with a detached manifest signature: `latest.json` on the update host is
 * signed with an Ed25519 key, and the client verifies it against a PUBLIC key pinned at build
 * time before any manifest field is trusted. The manifest fields are then strictly validated.
 *
 * This class performs NO installation -- it only fetches, verifies and parses the manifest.
 */
object UpdateChecker {

    /** Manifest location. */
    const val UPDATE_HOST = "assets.updates.example"
    const val MANIFEST_URL = "https://$UPDATE_HOST/android/latest.json"
    const val SIGNATURE_URL = "https://$UPDATE_HOST/android/latest.json.sig"

    /** Manifest field bounds. */
    const val MAX_MANIFEST_BYTES = 16 * 1024
    const val MAX_APK_BYTES = 512L * 1024 * 1024
    private const val MAX_SIGNATURE_BYTES = 1024      // a 64-byte sig in base64 is ~88 chars
    private const val MAX_NOTES_CHARS = 2000
    private const val MAX_VERSION_NAME_CHARS = 32

    /**
     * Public key pinned at build time (raw Ed25519, base64). The key is not secret; this value
     * authenticates nothing itself, the manifest signature does.
     */
    private const val UPDATE_SIGNING_PUBLIC_KEY_B64 =
        "/3r+3RcVWHYm3/S1ShcnkDNb9wuRXLXsbfVZqNIWaAc="

    /** Ed25519 provider used by [verifySignature] when none is passed. */
    @Volatile private var installedEd25519: Ed25519Check? = null
    /**
     * Passing null uninstalls the provider, and every later default verification then returns
     * false.
     */
    fun installEd25519(impl: Ed25519Check?) { installedEd25519 = impl }

    /** At most one auto-check per this many ms. */
    const val AUTO_CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

    /** Maximum accepted validity window: a manifest cannot be valid arbitrarily far ahead. */
    const val MAX_VALIDITY_MS = 90L * 24 * 60 * 60 * 1000

    /**
     * Only lowercase hex passes, so an uppercase digest is rejected rather than normalised.
     */
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")

    /** Verifier checking against the pinned public key. */
    val productionVerifier: SignatureVerifier = SignatureVerifier { msg, sig ->
        verifySignature(msg, sig, UPDATE_SIGNING_PUBLIC_KEY_B64)
    }

    /**
     * Fetch + verify + parse the manifest. Never throws; every failure is a typed [UpdateCheckResult.Error].
     */
    suspend fun check(
        http: UpdateHttp = HttpUpdateTransport,
        verifier: SignatureVerifier = productionVerifier,
        nowMs: Long = System.currentTimeMillis(),
        installedVersionCode: Int = 14,
    ): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val manifestBytes = fetch(http, MANIFEST_URL, MAX_MANIFEST_BYTES)
                ?: return@withContext UpdateCheckResult.Error("manifest fetch failed")
            val sigB64 = fetch(http, SIGNATURE_URL, MAX_SIGNATURE_BYTES)
                ?.toString(Charsets.UTF_8)?.trim()
                ?: return@withContext UpdateCheckResult.Error("manifest signature missing")
            // The signature covers the raw fetched bytes, and only those same bytes are decoded
            // and parsed below, so no re-encoding sits between verification and use.
            if (!verifier.verify(manifestBytes, sigB64)) {
                return@withContext UpdateCheckResult.Error("manifest signature invalid")
            }
            // Expiry is checked before version, so a stale manifest yields Error rather than
            // UpToDate.
            parse(manifestBytes.toString(Charsets.UTF_8), nowMs, installedVersionCode)
        } catch (e: Exception) {
            // NEVER fail open to an update hint: a failed check is an Error, not UpToDate.
            UpdateCheckResult.Error(e.javaClass.simpleName)
        }
    }

    /**
     * A rate-limited check for the automatic path. Returns the result when a check actually
     * ran, null when it was skipped. The interval is STAMPED BEFORE the check runs, so a failed
     * attempt (offline, down host, bad signature) still consumes it.
     */
    suspend fun checkIfDue(
        settings: SettingsStore,
        http: UpdateHttp = HttpUpdateTransport,
        verifier: SignatureVerifier = productionVerifier,
        nowMs: Long = System.currentTimeMillis(),
        installedVersionCode: Int = 14,
    ): UpdateCheckResult? {
        if (!settings.autoUpdateCheck) return null
        // A negative difference (clock moved back, or a stamp in the future) falls outside the
        // range, so the check runs instead of being suppressed until the clock catches up.
        if (nowMs - settings.lastUpdateCheckMs in 0 until AUTO_CHECK_INTERVAL_MS) return null
        // Stamped before the check runs, so a throw or error inside check still consumes the
        // interval.
        settings.lastUpdateCheckMs = nowMs
        return check(http, verifier, nowMs, installedVersionCode)
    }

    /** Bounded fetch: refuses to read more than [limit] bytes. */
    private fun fetch(http: UpdateHttp, url: String, limit: Int): ByteArray? =
        http.get(url).use { resp ->
            if (resp.code != 200) return@use null
            resp.body.readAtMost(limit)
        }

    private fun InputStream.readAtMost(limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            // A body of exactly limit bytes is accepted; one byte more returns null, and the
            // caller turns that into an Error.
            if (out.size() + n > limit) return null   // over the cap -> refuse, don't truncate
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** Verify a raw-Ed25519 signature (base64) over [message] against a base64 public key. */
    fun verifySignature(
        message: ByteArray,
        signatureB64: String,
        publicKeyB64: String,
        ed25519: Ed25519Check? = installedEd25519,
    ): Boolean = try {
        // Malformed base64 throws IllegalArgumentException, and the catch turns it into false.
        val pub = Base64.getDecoder().decode(publicKeyB64)
        val sig = Base64.getDecoder().decode(signatureB64.trim())
        // Strict: a key/signature that is not the exact Ed25519 wire size is refused, never
        // passed to the primitive.
        if (pub.size != 32 || sig.size != 64) false
        else ed25519?.check(pub, message, sig) ?: false
    } catch (_: Throwable) {
        // This also covers a throw from the Ed25519 provider, so verification fails closed.
        false
    }

    /** True iff [url] is a well-formed https URL on the update host. */
    fun isAllowedUrl(url: String): Boolean = try {
        val uri = URI(url)
        // The host is compared exactly, so a subdomain or a look-alike host is refused.
        uri.scheme == "https" &&
            uri.host == UPDATE_HOST &&
            uri.userInfo == null &&
            (uri.port == -1 || uri.port == 443) &&
            uri.fragment == null
    } catch (_: Exception) {
        false
    }

    /** Parse + validate the (already signature-verified) manifest JSON. */
    fun parse(body: String, nowMs: Long, installedVersionCode: Int): UpdateCheckResult {
        val obj = try {
            JSONObject(body)
        } catch (_: Exception) {
            return UpdateCheckResult.Error("not JSON")
        }
        fun bad(field: String) = UpdateCheckResult.Error("manifest field $field")

        // Strict type+bounds on EVERY field: a malformed payload must fail closed.
        val versionName = obj.opt("versionName") as? String
            ?: return bad("versionName")
        if (versionName.isBlank() || versionName.length > MAX_VERSION_NAME_CHARS) {
            return bad("versionName")
        }
        val versionCode = (obj.opt("versionCode") as? Number)?.toLong()
            ?: return bad("versionCode")
        // This bound keeps the later toInt() lossless. A fractional JSON number is truncated by
        // toLong(), so 15.9 reads as 15.
        if (versionCode !in 1..Int.MAX_VALUE.toLong()) return bad("versionCode")
        val apkUrl = obj.opt("url") as? String
            ?: return bad("url")
        if (!isAllowedUrl(apkUrl)) return bad("url")
        val sha = obj.opt("sha256") as? String
            ?: return bad("sha256")
        if (!SHA256_HEX.matches(sha)) return bad("sha256")
        val size = (obj.opt("size") as? Number)?.toLong()
            ?: return bad("size")
        // MAX_APK_BYTES is 512 MiB = 536,870,912 bytes, and a zero or negative size is refused.
        if (size !in 1..MAX_APK_BYTES) return bad("size")
        val expires = try {
            val expiresStr = obj.opt("expires") as? String
                ?: return bad("expires")
            Instant.parse(expiresStr)
        } catch (_: Exception) {
            return bad("expires")
        }
        // Optional notes must be absent/null or a bounded string -- a NON-STRING notes value
        // (number, object, array) is a malformed manifest, not something to coerce.
        val notesValue = obj.opt("notes")
        // JSONObject.NULL is an explicit JSON null and is treated like an absent field.
        if (notesValue != null && notesValue != JSONObject.NULL && notesValue !is String) {
            return bad("notes")
        }
        // The string is trimmed, then cut to 2000 chars, and a blank value becomes null.
        val notes = (notesValue as? String)?.trim()?.take(MAX_NOTES_CHARS)?.ifBlank { null }

        // An expiry equal to nowMs already counts as expired.
        if (nowMs >= expires.toEpochMilli()) return bad("expired")
        // Bounded validity: a manifest expiring more than MAX_VALIDITY_MS ahead is invalid.
        if (expires.toEpochMilli() - nowMs > MAX_VALIDITY_MS) {
            return bad("expires too far ahead")
        }
        // An equal versionCode is UpToDate, so only a strictly higher code offers an update.
        if (versionCode <= installedVersionCode) return UpdateCheckResult.UpToDate

        return UpdateCheckResult.UpdateAvailable(
            UpdateInfo(
                versionName = versionName,
                versionCode = versionCode.toInt(),
                url = apkUrl,
                sha256 = sha,
                size = size,
                notes = notes,
                expires = expires,
            ),
        )
    }
}
