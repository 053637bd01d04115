/*
 * Shows the inbound requests list and turns a picked request id into a request/{id} route, which
 * RequestDetailDestination parses back into a Long.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.requests.RequestsScreen

/** Inbound requests list. */
internal class RequestsDestination(
    private val graph: AppGraph,
    private val nav:   NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") it: NavBackStackEntry) {
        // The trailing lambda is the screen's selection callback; rid goes into the route
        // unchanged.
        RequestsScreen(graph) { rid ->
            nav.navigate("request/$rid")
        }
    }
}
