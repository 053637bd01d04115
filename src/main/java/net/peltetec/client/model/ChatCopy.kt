/*
 * Holds the fixed wording for the chat list, chat screen, connection states and message delivery
 * states as constants. A few functions build text around a contact name or a count with plain
 * string templates. waiting and subtitleWaiting accept a null name and fall back to a generic
 * word, while awaiting needs a name.
 */
package net.peltetec.client.model

/** User-facing words for chat states. */
object ChatCopy {
    const val message = "Message"
    const val search = "Search"
    const val chatsTitle = "Chats"
    const val noName = "No Name"
    const val newChat = "New Chat"
    const val send = "Send"
    const val ok = "OK"
    const val back = "Back"
    const val errorTitle = "Error"
    const val retry = "Retry"

    const val today = "Today"
    const val yesterday = "Yesterday"

    /**
     * Both connecting and offline promise that messages will queue, so the wording stays true
     * whichever state is shown.
     */
    const val connecting = "Connecting to your relay. Messages will queue."
    const val offline = "You're offline. Messages will send when you reconnect."

    const val emptyTitle = "No conversations yet"
    const val emptyMessage = "Add a contact to start one."

    const val willQueue = "Will queue until connected"

    // Delivery states of a sent message.
    const val sending = "Sending"
    const val sent = "Sent"
    const val delivered = "Delivered"
    const val read = "Read"
    const val failed = "Failed to send"
    const val notDelivered = "Not delivered"

    /** The server never confirmed this message, so it may or may not have been delivered. */
    const val unconfirmed = "Not confirmed"

    /**
     * Each footer and hint pair differs in "Tap" versus "Double-tap". The hint also warns that the
     * message may arrive twice.
     */
    const val retryUnconfirmedFooter = "Not confirmed. Tap to send again."
    const val retryUnconfirmedHint = "Not confirmed by the server. Double-tap to send again; it may arrive twice."

    const val couldntReadToSend = "Couldn't read this message to send it again"
    const val cantRead = "Can't read these messages"

    const val saveFailed = "Couldn't save this message securely"

    /** Confirmation before re-sending a message the server didn't confirm; it may arrive twice. */
    const val sendAgainTitle = "Send again?"
    /**
     * The body explains the risk of a duplicate, and sendAgain and cancel are the two choices
     * offered with it.
     */
    const val sendAgainBody =
        "The server didn't confirm this message. It may already have been delivered, so sending again may make it arrive twice."
    const val sendAgain = "Send Again"
    const val cancel = "Cancel"

    const val retryFailedFooter = "Not sent. Tap to retry."
    const val retryFailedHint = "Not sent. Double-tap to retry."

    const val keyCheckFailed = "Couldn't check their keys. Trying again — messages will queue"

    const val keyRejected = "Can't send: their keys don't match"

    /**
     * The three-day figure is literal text, so changing it means editing both expiredFooter and
     * expiredHint to match.
     */
    const val expiredFooter =
        "Not confirmed delivered. If they were offline for 3 days or more, it expired on the server. Tap to resend."
    const val expiredHint =
        "Not confirmed delivered. If they were offline for 3 days or more, it expired on the server. Double-tap to resend."

    /**
     * For example, youPrefix("Hi") gives "You: Hi".
     */
    fun youPrefix(text: String) = "You: $text"

    /**
     * unread(3) gives "3 unread". There is no singular or plural form, so unread(1) reads "1
     * unread".
     */
    fun unread(n: Int) = "$n unread"

    fun awaiting(name: String) =
        "Waiting for $name to connect with you. Messages will send then."

    /**
     * waiting("Sam") names the contact, while waiting(null) gives the sentence that begins "They
     * haven't connected yet".
     */
    fun waiting(name: String?) =
        if (name != null) "$name hasn't connected yet. Messages will send when they do."
        else "They haven't connected yet. Messages will send when they do."

    /**
     * subtitleWaiting(null) gives "Waiting for them".
     */
    fun subtitleWaiting(name: String?) = "Waiting for ${name ?: "them"}"

    // The state names that sit under a chat's name.
    const val subtitleConnecting = "Connecting to your relay…"
    const val subtitleOffline = "Offline"
    const val subtitleSecure = "Encrypted"
    const val subtitleCheckingKeys = "Checking keys…"
    /**
     * This short subtitle matches the message-level keyRejected text.
     */
    const val subtitleKeyRejected = "Not secure to send"

    // Preview labels name only the kind of attachment, never its content.
    const val filePreview = "File"
    const val photoPreview = "Photo"
    const val voicePreview = "Voice message"
}
