/*
 * Turns connection, session and peer-key facts into one composer state, then gives the chat screen
 * that state's placeholder, subtitle, status line and send flag. derive checks its conditions in a
 * fixed order, and the first match wins. The getters depend only on the state they are called on.
 * Waiting and AwaitingFirstContact carry a contact name that their toString hides.
 */
package net.peltetec.client.model

import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.PeerKeyState

/** Send state of the chat composer. */
sealed class ComposerState {
    data object Secure : ComposerState()

    /** Messages queue until the contact's session is ready. */
    data class Waiting(val name: String?) : ComposerState() {
        override fun toString(): String = "Waiting(redacted)"
    }

    data class AwaitingFirstContact(val name: String) : ComposerState() {
        override fun toString(): String = "AwaitingFirstContact(redacted)"
    }

    data object Connecting : ComposerState()
    data object Offline : ComposerState()
    data object KeyRejected : ComposerState()
    data object KeyCheckFailed : ComposerState()

    val placeholder: String
        get() = when (this) {
            Secure -> "Message"
            is Waiting -> ChatCopy.waiting(name)
            Connecting -> "Connecting to your relay. Messages will queue."
            Offline -> "You're offline. Messages will send when you reconnect."
            KeyRejected -> "Can't send: their keys don't match"
            KeyCheckFailed -> "Couldn't check their keys. Trying again — messages will queue"
            is AwaitingFirstContact -> ChatCopy.awaiting(name)
        }

    /**
     * This is null only for Secure, so every other state shows its placeholder as a status line.
     */
    val statusLine: String?
        get() = if (this is Secure) null else placeholder

    val subtitle: String
        get() = when (this) {
            Secure -> "Encrypted"
            Connecting -> "Connecting to your relay…"
            KeyCheckFailed -> "Checking keys…"
            is Waiting -> ChatCopy.subtitleWaiting(name)
            is AwaitingFirstContact -> ChatCopy.subtitleWaiting(name)
            Offline -> "Offline"
            KeyRejected -> "Not secure to send"
        }

    /**
     * Only a key mismatch turns sending off; every other state leaves it on.
     */
    val sendEnabled: Boolean
        get() = this !is KeyRejected

    val sendAccessibilityValue: String
        get() = when (this) {
            Secure -> ""
            KeyRejected -> placeholder
            else -> "Will queue until connected"
        }

    companion object {
        /** Priority: key mismatch > unknown key (keeps [shown], else waits) >
         * bad signature > awaiting first contact > connection state. */
        fun derive(
            transport: ConnectionState,
            hasSession: Boolean,
            keyState: PeerKeyState,
            mismatchSaved: Boolean = false,
            awaitingName: String? = null,
            waitingName: String? = null,
            shown: ComposerState? = null,
        ): ComposerState = when {
            mismatchSaved || keyState == PeerKeyState.MISMATCH -> KeyRejected
            // An unknown key returns the state passed as shown, whatever the transport. For
            // example, shown = Secure with the transport offline still gives Secure, and a null
            // shown gives Waiting(waitingName).
            keyState == PeerKeyState.UNKNOWN -> shown ?: Waiting(waitingName)
            keyState == PeerKeyState.BAD_SIGNATURE -> KeyCheckFailed
            awaitingName != null -> AwaitingFirstContact(awaitingName)
            // Transport is checked only after every key rule and the awaiting-name rule fail, and
            // RECONNECTING maps to Connecting just like CONNECTING.
            transport == ConnectionState.CONNECTING ||
                transport == ConnectionState.RECONNECTING -> Connecting
            transport != ConnectionState.CONNECTED -> Offline
            // A connected transport without a session falls through to Waiting. For example,
            // CONNECTED with hasSession false gives Waiting(waitingName).
            hasSession -> Secure
            else -> Waiting(waitingName)
        }
    }
}
