/*
 * Exposes the core's relay invite formatting as a plain (name, url) function value.
 */
package net.peltetec.client.ui.settings

import net.peltetec.client.service.AppGraph

/** Formats a relay invite through [AppGraph.core]. */
internal class RelayInviteFormatter(private val graph: AppGraph) : (String, String) -> String? {
    /**
     * Returns the core's result as is.
     */
    override fun invoke(name: String, url: String): String? =
        graph.core.formatRelayInvite(name, url)
}
