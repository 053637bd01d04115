/*
 * Supplies the text for a contact's info screen and per-chat menu, covering actions, encryption
 * key rows, muting and deleting. The templates take a name, key or date that is already formatted
 * as text. recoveryLine picks one of two ContactCopy messages from the device-key state, so the
 * add flow and the info screen show the same recovery wording.
 */
package net.peltetec.client.model

/** Strings for contact info and the per-chat menu. */
object ContactInfoCopy {
    const val title = "Contact Info"
    const val done = "Done"

    const val message = "Message"
    const val share = "Share"
    const val needsTheirCode = "Scan their code to be able to share it."
    const val recoveryHint = "Opens the camera to scan their code"
    const val notMuted = "Not muted"

    const val encryption = "Encryption"
    const val identityKey = "Identity key"
    const val agreementKey = "Agreement key"
    const val showsWholeKey = "Shows the whole key"
    const val swipeDelete = "Delete"

    const val mute = "Mute"
    const val unmute = "Unmute"
    const val muted = "Muted"
    const val muteHint = "Hides unread counts for this conversation"

    const val deleteContact = "Delete contact"
    const val deleteConfirm = "Delete Contact and Messages"
    const val deleteMessage =
        "Their messages on this device are deleted too. This cannot be undone."
    const val cancel = "Cancel"
    const val deleteFailed = "Could not delete. Try again."

    const val copyKey = "Copy key"
    const val copied = "Copied"

    /** Describes the key by its first and last eight characters. */
    fun keyValue(key: String) = "Starts ${key.take(8)}, ends ${key.takeLast(8)}"
    fun keyOwner(name: String) = "The public key stored for $name."
    fun shareTitle(name: String) = "Share $name"
    fun shareBody(name: String) = "Scan to add $name as a contact."
    fun shareCodeLabel(name: String) = "QR code for $name"
    fun deleteTitle(name: String) = "Delete $name?"

    /**
     * The date comes in as finished text; no date formatting happens here.
     */
    fun added(date: String) = "Added $date"

    /** Recovery note: no device key, or a device key not held in secure hardware; otherwise null. */
    fun recoveryLine(hasDeviceKey: Boolean, hardware: Boolean?): String? = when {
        // A missing device key is checked first, so it wins even when hardware is false: (false,
        // false) gives rescanForRecovery, (true, false) gives softwareKey, and (true, true) or
        // (true, null) give null, so an unknown hardware status shows no note.
        !hasDeviceKey -> ContactCopy.rescanForRecovery
        hardware == false -> ContactCopy.softwareKey
        else -> null
    }
}
