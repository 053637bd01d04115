/*
 * Finishes saving an accepted card. It pins a positive key version in core, pins the device key,
 * then writes the updated contact. A refused device key gives a DAMAGED_CODE refusal, and other
 * failures give a retryable Failed result.
 */
package net.peltetec.client.service

import java.util.concurrent.CancellationException
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.db.ContactEntity

/** Pin the card's key version and device key, then store the updated contact. */
internal suspend fun ContactService.completeAcceptedCardBody(contact: ContactEntity, card: ContactCard.Validated): SaveResult {
    val key = contact.identityKey.lowercase()
    return try {
        // A keyVersion of 0 or below keeps the contact's stored version and leaves core untouched.
        val keyVersion = if (card.keyVersion > 0) {
            core.setPeerKeyVersion(key, card.keyVersion)
            card.keyVersion
        } else {
            contact.keyVersion
        }
        val existing = contact.devicePin()
        // With no device key on the card, the existing pin is passed again.
        val pin = pinDevice(key, card.deviceKey ?: existing, existing)
        val saved = contact.copy(keyVersion = keyVersion, deviceKey = pin?.dk, deviceKeySignature = pin?.dks, deviceKeyHardware = pin?.hardware).normalized()
        dao.update(saved)
        SaveResult.Saved(saved)
    } catch (e: CancellationException) {
        throw e
    } catch (_: DeviceKeyRefused) {
        SaveResult.Refused(ContactCard.Problem.DAMAGED_CODE)
    } catch (_: Exception) {
        SaveResult.Failed("Couldn't save this contact. Try again.")
    }
}
