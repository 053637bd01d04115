/*
 * Reports busy while a chat send awaits acknowledgement or the dispatcher still has incoming work.
 */
package net.peltetec.client.service

internal fun AppGraph.backgroundGraceBusy(): Boolean =
    chat.hasSendsAwaitingAck() || dispatcher.hasIncomingWork()
