package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.RelayHost
import net.peltetec.client.service.RelayInviteLinks

/** Fills in the displayed host and the invite link for the current server. */
internal fun loadRelayInvite(
    graph: AppGraph,
    host: MutableState<String?>,
    link: MutableState<String?>,
) {
    // A missing server URL becomes an empty string, and both host and link are still written.
    val serverUrl = graph.settings.serverUrl ?: ""
    host.value = RelayHost.display(graph.pins.originOf(serverUrl))
    link.value = RelayInviteLinks.link(serverUrl, graph.pins, graph.core::formatRelayInvite)
}
