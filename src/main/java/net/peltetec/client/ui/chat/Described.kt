package net.peltetec.client.ui.chat

/** A picked file, described for sending — or the reason it can't be sent. */
sealed interface Described {
    /** Ready to stage. */
    class Ready(val pending: Pending) : Described

    /** Refused; [message] says why. */
    data class Problem(val message: String) : Described
}
