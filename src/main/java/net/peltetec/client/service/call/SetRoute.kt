package net.peltetec.client.service.call

import net.peltetec.client.model.AudioRoute
import net.peltetec.client.model.CallUi

internal class SetRoute(private val route: AudioRoute) : (CallUi) -> CallUi {
    /**
     * Changes only the current route; routes is left as it was, unlike SetRoutes.
     */
    override fun invoke(it: CallUi) = it.copy(route = route)
}
