package net.peltetec.client.service

import net.peltetec.client.model.db.ContactEntity

/** Copy of the contact with its identity and agreement keys lowercased. */
fun ContactEntity.normalized(): ContactEntity = copy(
    identityKey = identityKey.lowercase(),
    agreementKey = agreementKey.lowercase(),
)

/** Device pin built from the stored device-key fields, or null if any of them is missing. */
fun ContactEntity.devicePin(): DevicePin? {
    val k = deviceKey ?: return null
    val s = deviceKeySignature ?: return null
    val hw = deviceKeyHardware ?: return null
    // DevicePin takes the hardware flag second, so the signature is passed last, out of field
    // order.
    return DevicePin(k, hw, s)
}
