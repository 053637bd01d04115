/*
 * Renders the add-contact screen as a navigation destination; the back-stack entry carries nothing
 * it uses, so only the app graph and a pop-back callback reach the screen.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.contacts.AddContactScreen

/** Add-contact destination. */
internal class AddContactDestination(
    private val graph: AppGraph,
    private val nav:   NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(@Suppress("UNUSED_PARAMETER") it: NavBackStackEntry) {
        AddContactScreen(graph, { nav.popBackStack() })
    }
}
