package net.peltetec.client.model

/**
 * Text for the message request inbox, the accept sheet and the block list.
 */
object RequestCopy {

    /**
     * Row and sheet labels are separate constants, so each can change without touching the other
     * screens.
     */
    const val requestsRow = "Requests"
    const val someoneNew = "Someone new"

    /** Names a requester by the last four characters of their key. */
    fun keyLabel(key: String): String = "Key ending ${key.takeLast(4)}"

    const val linksNote = "Links in requests can't be opened."

    const val theirMessage = "Their message"

    const val now = "now"

    // ---- the accept sheet ----
    const val acceptSheetTitle = "Name this contact"
    const val nameField = "Name"

    const val accept = "Accept"
    const val cancel = "Cancel"

    /** Shown when accepting isn't possible yet but the request stays in the list. */
    const val acceptDisabledNote = "You can accept once they're in touch again."

    /** A request from someone who is already a contact. */
    const val isContact = "They're already a contact."

    const val actionFailed = "Couldn't do that. Try again."

    const val unblock = "Unblock"

    const val unblockFailed = "Couldn't unblock. Try again."

    /**
     * This body promises that the requester can't see presence and gets nothing back before
     * acceptance. Change it only together with that behaviour.
     */
    const val detailBody =
        "Someone who has your code would like to message you. They can't see whether " +
            "you're online, and nothing goes back to them unless you accept."

    const val delete = "Delete"

    const val blockedContact = "Blocked contact"

    /**
     * A key shorter than four characters is shown whole, e.g. "ab" gives "Blocked contact, key
     * ending ab".
     */
    fun blockedLabel(key: String): String = "$blockedContact, key ending ${key.takeLast(4)}"

    /**
     * Uses the same last four characters as blockedLabel, so the hint matches the row it belongs
     * to.
     */
    fun unblockHint(key: String): String = "Unblocks the contact whose key ends in ${key.takeLast(4)}"

    // ---- block list ----
    const val blockedTitle = "Blocked"

    const val blockedEmpty = "No one is blocked."

    /**
     * "They won't be told" is a promise to the user; keep it in step with what blocking does.
     */
    const val blockConfirm =
        "Block this person? You won't see requests or messages from them. They won't be told."

    const val block = "Block"
}
