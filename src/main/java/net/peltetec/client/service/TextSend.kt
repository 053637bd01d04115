package net.peltetec.client.service

import net.peltetec.client.model.ChatMessage

/** The outcome of sending a text message. */
sealed interface TextSend {
    /** Stored and started. */
    data class Stored(val message: ChatMessage) : TextSend

    /** Nothing was written: there is no contact. */
    data object NoContact : TextSend

    /** The bubble did not reach disk. */
    data object NotSaved : TextSend

    /** The key bundle was malformed or rejected by the core. */
    data object KeysRejected : TextSend
}
