/*
 * Replaces the current audio route and the available route list together, unlike SetRoute, which
 * changes only the current one.
 */
package net.peltetec.client.service.call

import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.CallUi

internal class SetRoutes(
    private val current: AudioRoute,
    private val available: List<AudioRoute>,
) : (CallUi) -> CallUi {
    override fun invoke(it: CallUi) = it.copy(route = current, routes = available)
}
