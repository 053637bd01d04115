package net.peltetec.client.service

import net.peltetec.client.core.CoreApi
import net.peltetec.client.model.ContactCard
import net.peltetec.client.service.keys.DeviceKeyStore
import net.peltetec.client.service.keys.IdentityVault
import net.peltetec.client.service.keys.SecretLoad
import net.peltetec.client.service.storage.SettingsStore

/**
 * Builds the own contact card payload. While a rotation is owed, no card is built
 * from the stored seed.
 */
class OwnCard(
    private val core: CoreApi,
    private val settings: SettingsStore,
    private val vault: IdentityVault,
    private val deviceKey: (() -> DeviceKeyStore.Public)? = null,
    private val rotation: OwnRotation,
    private val devicePublic: () -> DeviceKeyStore.Public,
) {
    fun refreshDeviceCard() {
        // An explicit deviceKey takes precedence over devicePublic.
        OwnDeviceCard.refresh(core, settings, deviceKey ?: devicePublic)
    }

    fun payload(): String? {
        // Live core keys first, then the stored ones. With neither, no card is built.
        val identity = core.identityPubkey() ?: settings.ownIdentityKey ?: return null
        val shareCode = core.agreementPubkey() ?: settings.ownAgreementKey ?: return null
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
        return ContactCard.payload(settings.displayName.orEmpty(), identity, shareCode,
            kem, sig, rotation.identityVersion, device)
    }

}
