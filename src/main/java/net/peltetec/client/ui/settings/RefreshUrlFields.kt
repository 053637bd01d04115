/*
 * Recomputes the refusal message and the usable flag from the current server URL using the app
 * policy.
 */
package net.peltetec.client.ui.settings

import androidx.compose.runtime.MutableState
import net.peltetec.client.service.AppGraph

internal fun RefreshUrlFields(
    graph: AppGraph,
    serverUrl: MutableState<String>,
    urlRefusal: MutableState<String?>,
    urlUsable: MutableState<Boolean>,
) {
    urlRefusal.value = graph.policy.refusalMessage(serverUrl.value)
    // A blank URL is unusable even if the policy allows it.
    urlUsable.value = serverUrl.value.isNotBlank() && graph.policy.allows(serverUrl.value)
}
