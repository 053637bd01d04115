/*
 * Sealed set of sender-side delivery events, so a `when` over them can be exhaustive; only
 * PeerUndelivered and Receipt carry data.
 */
package net.peltetec.client.service

import net.peltetec.client.core.ReceiptKind

/** Sender-side delivery/read events. */
sealed interface DeliveryEvent {
    data object ServerAck : DeliveryEvent
    /**
     * No range or meaning is checked for `reason` here.
     */
    data class PeerUndelivered(val reason: Int) : DeliveryEvent
    data object ResendEligible : DeliveryEvent
    data object TerminalError : DeliveryEvent
    data object SendNotAccepted : DeliveryEvent
    data object UserResend : DeliveryEvent
    data object QueuedSendLost : DeliveryEvent
    data class Receipt(val kind: ReceiptKind) : DeliveryEvent
    data object AckUnknown : DeliveryEvent
}
