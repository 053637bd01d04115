/*
 * Hands the peer from a circuit-established event to own keys, together with the connected
 * identity version.
 */
package net.peltetec.client.service

import net.peltetec.client.core.CoreEvent

internal fun AppGraph.circuitEstablishedStep(event: CoreEvent) {
    // The unchecked cast throws for any other event type, so callers must pass only
    // CircuitEstablished.
    val peer = (event as CoreEvent.CircuitEstablished).peer
    ownKeys.circuitEstablished(peer, connection.connectedIdentityVersion)
}
