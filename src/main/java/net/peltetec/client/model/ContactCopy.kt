/*
 * Holds the fixed English text for adding a contact by QR code, by scanning or by pasting JSON,
 * along with the tab and contact-list labels. Most entries are compile-time constants. The few
 * functions build a sentence around a name or key passed in, and identityKeyLine leaves the
 * shortening of the key to ContactCard.preview. ContactInfoCopy.recoveryLine reuses
 * rescanForRecovery and softwareKey from here, so that wording appears on more than one screen.
 */
package net.peltetec.client.model

/** Text shown by the contact-adding flow and the QR screen. */
object ContactCopy {

    /**
     * Titles and tab labels; contactsTitle and tabContacts hold the same text but are separate
     * constants, so either can change alone.
     */
    const val onboardingTitle = "Add a Contact"
    const val contactsTitle = "Contacts"
    const val contactDetails = "Contact Details"
    const val tabContacts = "Contacts"
    const val tabChats = "Chats"
    const val tabSettings = "Settings"

    const val search = "Search"
    const val clearSearch = "Clear search"
    const val emptyTitle = "No contacts yet"
    const val emptyMessage = "Add one to start a conversation."

    const val addContact = "Add Contact"
    const val showQr = "Show QR Code"
    const val scanQr = "Scan QR"
    const val enterManually = "Enter Manually"
    const val skipForNow = "Skip for Now"

    const val yourQr = "Your QR code"
    const val shareThisCode = "Share this code with your contact"
    const val myCodeTab = "My Code"
    const val scanCodeTab = "Scan Code"
    const val openCamera = "Open Camera"

    const val displayName = "Display Name"
    const val identityKeyField = "Identity Public Key"
    const val agreementKeyField = "Agreement Public Key"

    /**
     * The manual entry path takes either pasted contact JSON or the display name and two key
     * fields above.
     */
    const val pasteHint = "Paste the copied contact code here, or fill in the fields below manually."
    const val pasteField = "Paste contact JSON"
    const val parseJson = "Parse JSON"
    const val pasteSection = "Paste JSON"

    const val cancel = "Cancel"
    /**
     * The suffix is there because continue alone is a hard Kotlin keyword and would need backticks
     * as a name.
     */
    const val continueLabel = "Continue"
    const val save = "Save"
    const val copy = "Copy"
    const val ok = "OK"
    const val done = "Done"
    const val saveAnyway = "Save anyway"

    /**
     * These are functions rather than constants because the name is filled in per call; for
     * example addTitle("Robin") gives "Add Robin?".
     */
    fun addTitle(name: String) = "Add $name?"
    fun identityKeyLine(key: String) = "Identity key ${ContactCard.preview(key)}"
    const val addedTitle = "Contact Added"
    fun addedMessage(name: String) = "$name has been added to your contacts."
    /**
     * ContactInfoCopy.recoveryLine returns this when the contact has no device key.
     */
    const val rescanForRecovery = "Scan their code again to turn on automatic message recovery."

    const val scanInPerson = "Scan their code in person to turn on automatic message recovery."
    /**
     * ContactInfoCopy.recoveryLine returns this when a device key exists but hardware is false.
     */
    const val softwareKey = "Their device key isn't stored in secure hardware."
    const val keysDiffer = "This code doesn't match the keys this contact has been using."
    const val saveFailed = "Couldn't save this contact. Try again."
    const val couldntCheck = "Couldn't check this code against your contacts. Try again."
    const val invalidQr = "Invalid QR code format"
    const val parseFailed = "Could not parse contact data. Please check the pasted code."
}
