package net.peltetec.client.ui.contacts

/**
 * An acknowledgement owed for [pending] before the flow ends; [saves] tells whether the card is
 * saved once it is acknowledged.
 */
internal class DeviceKeyNotice(val pending: PendingCard, val saves: Boolean)
