/*
 * Forwards the list of available audio routes and the current route, unchanged, to
 * graph.calls.onRoutes.
 */
package net.peltetec.client.service

import net.peltetec.client.model.AudioRoute

class CallsRoutes(private val graph: AppGraph) : (List<AudioRoute>, AudioRoute) -> Unit {
    override fun invoke(available: List<AudioRoute>, current: AudioRoute) = graph.calls.onRoutes(available, current)
}
