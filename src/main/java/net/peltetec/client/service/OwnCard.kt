package net.peltetec.client.service

import java.security.MessageDigest

import kotlin.text.Charsets

import net.peltetec.client.core.CoreApi
import net.peltetec.client.model.ContactCard
import net.peltetec.client.service.keys.DeviceKeyStore
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.util.toHex

import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the own contact card payload. While a rotation is owed, no card is built
 * from the stored seed.
 */
class OwnCard(
    private val core: CoreApi,
    private val settings: SettingsStore,
    private val vault: IdentityVault,
    private val deviceKey: (() -> DeviceKeyStore.Public?)? = null,
    private val rotation: OwnRotation,
    private val devicePublic: () -> DeviceKeyStore.Public?,
) {
    fun refreshDeviceCard() {
        // An explicit deviceKey takes precedence over devicePublic.
        OwnDeviceCard.refresh(core, settings, deviceKey ?: devicePublic)
    }

    fun payload(): String? {
        // Live core keys first, then the stored ones. With neither, no card is built.
        val identity = core.identityPubkey() ?: settings.ownIdentityKey ?: return null
        val agreement = core.agreementPubkey() ?: settings.ownAgreementKey ?: return null
        var kem = core.kemPubkey()
        var sig = core.bundleSignature()
        if (kem == null || sig == null) {
            // A seed owed a rotation must not back a card.
            if (rotation.rotationOwed) return null
            // A seed that is absent or unreadable yields no card.
            val seed = vault.loadSeed() as? SecretLoad.Present ?: return null
            try {
                kem = core.kemPubkeyFromSeed(seed.bytes)
                // The seed is wiped even if a derivation throws.
                sig = core.bundleSignatureFromSeed(seed.bytes)
            } finally { seed.bytes.fill(0) }
        }
        // Refreshed before current() reads it.
        refreshDeviceCard()
        val device = OwnDeviceCard.current(identity, settings, devicePublic())
        // A missing display name becomes an empty string.
        return ContactCard.payload(settings.displayName.orEmpty(), identity, agreement,
            kem, sig, rotation.identityVersion, device)
    }

}

/*
 * Keeps this device's own key pin in settings as a JSON string, so the signed binding from `core`
 * is reused until the identity or key changes. `refresh` compares the stored entry with the live
 * identity and key, and asks `core` for a new binding only on a mismatch. It writes the entry only
 * after `core` has verified that binding. `current` reads the same entry back and returns a pin
 * only when every field still matches. `deviceKeyReplaced` empties the entry, which forces the
 * next `refresh` to rebind.
 */
/** The own Device-Key pin entry, cached as JSON with the identity hash and the key's `sec1` hex +
 *  `hardware` flag, so a changed key forces a rebind. The `dks` binding is produced by `core` on a
 *  cache miss and reused afterwards. */
object OwnDeviceCard {

    /**
     * Mirrors the JSON keys one to one: `dkh` is the hardware flag and `dks` is the binding
     * string.
     */
    private class Cached(val ikHash: String, val dk: String, val dkh: Boolean, val dks: String)

    /**
     * Lowercasing means identities that differ only in case get the same hash, so "AB" and "ab"
     * match one cached entry. The result is the hex of a 32-byte digest.
     */
    private fun identityHash(identity: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(identity.lowercase().toByteArray(Charsets.UTF_8))
            .toHex()

    /**
     * A missing key, a wrong-typed value or malformed JSON raises JSONException, which becomes
     * null and counts as a cache miss rather than a crash.
     */
    private fun cached(settings: SettingsStore): Cached? = try {
        settings.ownDeviceKeyCard?.let { JSONObject(it) }?.let {
            Cached(it.getString("ikHash"), it.getString("dk"), it.getBoolean("dkh"), it.getString("dks"))
        }
    } catch (_: JSONException) {
        null
    }

    /** The cached, still-valid own pin (dk + dkh + dks), or null if there's no usable cache. */
    fun current(identity: String, settings: SettingsStore, stored: DeviceKeyStore.Public?): DevicePin? {
        // With no identity or no stored key there is nothing to check the cache against, so there
        // is no pin.
        if (identity.isEmpty() || stored == null) return null
        val c = cached(settings) ?: return null
        // Any mismatch returns null but leaves the stale entry stored. That covers another
        // identity, a flipped hardware flag or different key bytes. Only `refresh` or
        // `deviceKeyReplaced` changes the stored entry.
        if (c.ikHash != identityHash(identity) || c.dkh != stored.hardware || c.dk != stored.sec1.toHex()) return null
        return DevicePin(c.dk, c.dkh, c.dks)
    }

    /** Sign + cache the own pin. Calls `deviceKeyBinding` only when the cache does not match the
     *  current identity and key, and stores the binding only once it verifies. */
    fun refresh(core: CoreApi, settings: SettingsStore, key: () -> DeviceKeyStore.Public?) {
        // A null or empty identity key returns at once and leaves any existing entry untouched.
        val ik = core.identityPubkey()?.takeIf { it.isNotEmpty() } ?: return
        val pub = key() ?: return
        val dk = pub.sec1.toHex()
        // Hashed the same way as in `current`, so both methods compare against one `ikHash` value.
        val ikHash = identityHash(ik)
        val c = cached(settings)
        // All three fields match, so the existing binding is reused and `core` is not called.
        if (c != null && c.ikHash == ikHash && c.dk == dk && c.dkh == pub.hardware) return
        val dks = core.deviceKeyBinding(pub.sec1, pub.hardware) ?: return
        // A binding that fails verification is dropped, and the old mismatching entry stays, so
        // `current` keeps returning null.
        if (!core.verifyDeviceKeyBinding(ik, dk, pub.hardware, dks)) return
        settings.ownDeviceKeyCard = JSONObject()
            .put("ikHash", ikHash)
            .put("dk", dk)
            .put("dkh", pub.hardware)
            .put("dks", dks)
            .toString()
    }

    /** Whether an own card is stored at all. */
    fun isCached(settings: SettingsStore): Boolean = settings.ownDeviceKeyCard != null

    /**
     * Records when the durable Device Key was replaced and drops the cached card, so it is rebuilt
     * on the next [refresh].
     */
    fun deviceKeyReplaced(settings: SettingsStore, nowMs: Long = System.currentTimeMillis()) {
        // The timestamp is written even when no card was cached, and clearing the card makes
        // `isCached` false.
        settings.deviceKeyReplacedAt = nowMs
        settings.ownDeviceKeyCard = null
    }
}
