/*
 * Shows one pending request, parsed from its route argument, and sends an acceptance to the new
 * contact's chat, while declining just pops back.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.requests.RequestDetailScreen

/** `request/{id}` — single pending request. */
internal class RequestDetailDestination(
    private val graph:    AppGraph,
    private val nav:      NavHostController,
    private val tabState: MutableIntState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing or non-numeric id becomes -1L; for example "42" gives 42 but "abc" gives -1.
        val id = entry.arguments?.getString("id")?.toLongOrNull() ?: -1L
        RequestDetailScreen(
            graph      = graph,
            requestId  = id,
            onAccepted = { contactId ->
                tabState.intValue = 0
                nav.navigate("chat/$contactId") {
                    // Pops to the tabs entry without removing it, clearing every entry above tabs,
                    // this detail screen included.
                    popUpTo("tabs")
                }
            },
            onDeclined = { nav.popBackStack() },
        )
    }
}
