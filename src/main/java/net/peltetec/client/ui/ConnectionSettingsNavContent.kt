/*
 * Shows ConnectionSettingsScreen as destination content and wires its callbacks to the
 * NavHostController: back pops the stack, and the relay-invite action pushes the "relayinvite"
 * route.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.settings.ConnectionSettingsScreen

internal class ConnectionSettingsNavContent(
    private val graph: AppGraph,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        AnimatedContent: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // popBackStack returns false when there is nothing to pop; that result is dropped here.
        ConnectionSettingsScreen(
            graph,
            onBack = { nav.popBackStack() },
            onOpenShareRelayInvite = { nav.navigate("relayinvite") },
        )
    }
}
