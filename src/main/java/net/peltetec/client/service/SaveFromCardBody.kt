/*
 * Saves a validated contact card. It pins the card's agreement key and a device key with the core,
 * then writes or updates the contact row. saveFromCardBody refuses a card whose agreement key
 * already belongs to another identity. If the key on file is unchanged, it tries to re-pin that
 * key. Otherwise it unpins the old key and pins the new one. CardRefused, DeviceKeyRefused and
 * other failures all lead to undoSaveFromCard, which restores the earlier pins and block. Each
 * catch rethrows CancellationException so coroutine cancellation is never turned into a result.
 */
package net.peltetec.client.service

import java.util.UUID
import java.util.concurrent.CancellationException
import net.peltetec.client.core.PeerKeyState
import net.peltetec.client.core.PinResult
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.db.BlockedEntity
import net.peltetec.client.model.db.ContactEntity

internal suspend fun ContactService.saveFromCardBody(
    card: ContactCard.Validated,
    source: CardSource,
): SaveResult {
    // Both keys are lowercased here and in every comparison below, so stored and card keys match
    // regardless of case.
    val identity = card.identityKey.lowercase()
    val cardAgreement = card.agreementKey.lowercase()
    val all = try {
        dao.all()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        return SaveResult.Failed("Couldn't check this code against your contacts. Try again.")
    }
    // Stored rows with an empty agreement key are skipped, so they can never cause this refusal.
    if (all.any { it.agreementKey.isNotEmpty() && it.agreementKey.lowercase() == cardAgreement && it.identityKey.lowercase() != identity }) {
        return SaveResult.Refused(ContactCard.Problem.AGREEMENT_KEY_IN_USE)
    }
    val existing = existingFor(identity)
    val previousAgreement = existing?.agreementKey?.lowercase().orEmpty()
    val previousKem = existing?.kemKey
    val previousDeviceKeys = existing?.devicePin()
    val hasPreviousAgreement = previousAgreement.isNotEmpty()
    // A card's device key replaces the stored pin only when the card was scanned or no agreement
    // key was on file. For example, a non-scan card for a contact with a key on file keeps
    // previousDeviceKeys. A card without a device key also falls back to them.
    val keepExistingDevicePin = source != CardSource.SCAN && hasPreviousAgreement
    val deviceKeys = card.deviceKey?.takeIf { !keepExistingDevicePin } ?: previousDeviceKeys
    val previousBlock: BlockedEntity? = blocked.byIdentity(identity)
    var alreadyPinned = false
    // Same agreement key as on file: try pinning it again without unpinning first
    if (hasPreviousAgreement && previousAgreement == cardAgreement && existing?.keyMismatchAt == null && previousBlock == null) {
        when (core.peerKeyState(identity)) {
            PeerKeyState.UNKNOWN -> return SaveResult.Failed(
                "Couldn't check this code against your contacts. Try again.",
            )

            // Only an OK result sets alreadyPinned. Any other result falls through to the
            // unpin-and-pin path below. The UNKNOWN branch above returns before anything has
            // changed.
            PeerKeyState.PINNED, PeerKeyState.BAD_SIGNATURE -> {
                if (core.pinPeerKey(identity, cardAgreement, card.kem) == PinResult.OK) {
                    alreadyPinned = true
                }
            }

            else -> Unit
        }
    }
    return try {
        // The block is lifted before pinning. The undo path restores previousBlock on every
        // failure.
        liftBlock(identity)
        if (!alreadyPinned) {
            // The old key is unpinned only when one was on file, so a first-time save pins
            // directly.
            if (hasPreviousAgreement) core.unpinPeerKey(identity)
            when (core.pinWithRetry(identity, cardAgreement, card.kem)) {
                PinResult.AGREEMENT_KEY_IN_USE -> throw CardRefused(ContactCard.Problem.AGREEMENT_KEY_IN_USE)
                PinResult.CONFLICT -> throw CardRefused(ContactCard.Problem.BAD_AGREEMENT_KEY)
                PinResult.INVALID -> throw CardRefused(ContactCard.Problem.DAMAGED_CODE)
                else -> Unit
            }
        }
        // A positive version on the card wins. Otherwise the stored version is kept only for an
        // unchanged agreement key, and the fallback is 0. For example, card 0, same key, stored 3
        // gives 3. Only positive versions are sent to the core.
        val keyVersion = when {
            card.keyVersion > 0 -> card.keyVersion
            previousAgreement == cardAgreement && existing != null -> existing.keyVersion
            else -> 0
        }
        if (keyVersion > 0) core.setPeerKeyVersion(identity, keyVersion)
        val pinnedDeviceKeys = when {
            // When the re-pin succeeded and the device keys are unchanged, pinDevice is skipped
            // and the stored pin is kept.
            alreadyPinned && deviceKeys == previousDeviceKeys -> previousDeviceKeys
            else -> pinDevice(identity, deviceKeys, previousDeviceKeys)
        }
        val saved: ContactEntity = if (existing != null) {
            // The card's name replaces the display name only when the row had no agreement key
            // yet. The safety-number comparison time survives only if the agreement key is
            // unchanged.
            existing.copy(
                displayName = if (existing.agreementKey.isEmpty()) card.name else existing.displayName,
                agreementKey = cardAgreement,
                kemKey = card.kem,
                cardSignature = card.bundleSignature,
                keyVersion = keyVersion,
                deviceKey = pinnedDeviceKeys?.dk,
                deviceKeySignature = pinnedDeviceKeys?.dks,
                deviceKeyHardware = pinnedDeviceKeys?.hardware,
                keySource = "exchanged",
                keyMismatchAt = null,
                safetyNumberComparedAt = if (previousAgreement == cardAgreement) {
                    existing.safetyNumberComparedAt
                } else {
                    null
                },
            ).normalized().also { writeCard(existing, it) }
        } else {
            ContactEntity.new(UUID.randomUUID().toString(), card.name, identity, cardAgreement, System.currentTimeMillis())
                .copy(
                    kemKey = card.kem,
                    cardSignature = card.bundleSignature,
                    keyVersion = keyVersion,
                    deviceKey = pinnedDeviceKeys?.dk,
                    deviceKeySignature = pinnedDeviceKeys?.dks,
                    deviceKeyHardware = pinnedDeviceKeys?.hardware,
                ).normalized().also { dao.insert(it) }
        }
        // A failed circuit request is ignored because the contact is already saved by this point.
        try { core.requestCircuit(identity) } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) { }
        SaveResult.Saved(saved)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (refusal: CardRefused) {
        undoSaveFromCard(
            this,
            alreadyPinned,
            previousAgreement,
            previousBlock,
            previousDeviceKeys,
            identity,
            previousKem,
        )
        SaveResult.Refused(refusal.problem)
    } catch (_: DeviceKeyRefused) {
        undoSaveFromCard(
            this,
            alreadyPinned,
            previousAgreement,
            previousBlock,
            previousDeviceKeys,
            identity,
            previousKem,
        )
        SaveResult.Refused(ContactCard.Problem.DAMAGED_CODE)
    } catch (_: Exception) {
        undoSaveFromCard(
            this,
            alreadyPinned,
            previousAgreement,
            previousBlock,
            previousDeviceKeys,
            identity,
            previousKem,
        )
        SaveResult.Failed("Couldn't save this contact. Try again.")
    }
}

private suspend fun undoSaveFromCard(
    service: ContactService,
    alreadyPinned: Boolean,
    previousAgreement: String,
    previousBlock: BlockedEntity?,
    previousDeviceKeys: DevicePin?,
    identity: String,
    previousKem: String?,
) {
    val restoreDevicePin = RestoreDevicePin(previousDeviceKeys, service, identity)
    // After a fresh pin, the new key is unpinned. The previous key and device pin are restored
    // only if one existed. After a re-pin, only the device pin is restored. The block is restored
    // in both cases.
    if (!alreadyPinned) {
        undoStep(service.unpinForUndo(identity))
        if (previousAgreement.isNotEmpty()) {
            undoStep(RestorePeerKey(service, identity, previousAgreement, previousKem))
            undoStep(restoreDevicePin)
        }
    } else {
        undoStep(restoreDevicePin)
    }
    service.restoreBlock(previousBlock)
}

/**
 * Swallows ordinary exceptions so later undo steps still run, but rethrows cancellation.
 */
private fun undoStep(step: () -> Unit) {
    try {
        step()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // Best-effort undo
    }
}
