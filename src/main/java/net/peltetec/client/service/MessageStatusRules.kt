/*
 * Computes a message's next status from a delivery event and its current status, as a pure
 * function with no state. Each branch moves only the statuses it lists, and every other status is
 * returned unchanged. This keeps late or repeated events from moving a status backwards.
 */
package net.peltetec.client.service

import net.peltetec.client.core.ReceiptKind
import net.peltetec.client.model.MessageStatus

/**
 * The status rules. A send is not accepted merely because it was queued; an ack is not
 * treated as a receipt; and a resend cannot move a delivered or read state.
 */
object MessageStatusRules {
    fun apply(e: DeliveryEvent, s: MessageStatus): MessageStatus = when (e) {
        DeliveryEvent.ServerAck -> when (s) {
            MessageStatus.SENDING, MessageStatus.UNCONFIRMED -> MessageStatus.SENT
            else -> s
        }
        // SENDING becomes UNCONFIRMED here, and a later `ServerAck` lifts UNCONFIRMED to SENT.
        DeliveryEvent.AckUnknown -> if (s == MessageStatus.SENDING) MessageStatus.UNCONFIRMED else s
        DeliveryEvent.TerminalError -> if (s == MessageStatus.SENDING) MessageStatus.FAILED else s
        is DeliveryEvent.Receipt -> when (e.kind) {
            // A late DELIVERED receipt on a READ message leaves it READ, so a read state is never
            // downgraded.
            ReceiptKind.DELIVERED -> when (s) {
                MessageStatus.SENDING, MessageStatus.UNCONFIRMED,
                MessageStatus.SENT, MessageStatus.NOT_DELIVERED -> MessageStatus.DELIVERED
                else -> s
            }
            ReceiptKind.READ -> when (s) {
                MessageStatus.SENDING, MessageStatus.UNCONFIRMED, MessageStatus.SENT,
                MessageStatus.NOT_DELIVERED, MessageStatus.DELIVERED -> MessageStatus.READ
                else -> s
            }
        }
        is DeliveryEvent.PeerUndelivered -> when (s) {
            // Only reasons 1 and 2 mark NOT_DELIVERED. Any other reason, or a DELIVERED, READ or
            // FAILED status, stays as it is.
            MessageStatus.SENDING, MessageStatus.UNCONFIRMED, MessageStatus.SENT ->
                if (e.reason == 1 || e.reason == 2) MessageStatus.NOT_DELIVERED else s
            else -> s
        }
        // A resend can't move DELIVERED or READ back to SENDING.
        DeliveryEvent.ResendEligible -> when (s) {
            MessageStatus.UNCONFIRMED, MessageStatus.SENT, MessageStatus.NOT_DELIVERED ->
                MessageStatus.SENDING
            else -> s
        }
        DeliveryEvent.UserResend -> if (s == MessageStatus.NOT_DELIVERED || s == MessageStatus.FAILED) {
            MessageStatus.SENDING
        } else s
        // These two events never change the status.
        DeliveryEvent.SendNotAccepted,
        DeliveryEvent.QueuedSendLost -> s
    }

    fun afterServerAccepted(s: MessageStatus): MessageStatus = apply(DeliveryEvent.ServerAck, s)
    fun afterReceipt(s: MessageStatus, kind: ReceiptKind): MessageStatus =
        apply(DeliveryEvent.Receipt(kind), s)
}
