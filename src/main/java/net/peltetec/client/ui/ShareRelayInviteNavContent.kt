/*
 * Renders ShareRelayInviteScreen as navigation destination content, with its back callback popping
 * the NavHostController; the animation scope and back stack entry go unused.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.settings.ShareRelayInviteScreen

internal class ShareRelayInviteNavContent(
    private val graph: AppGraph,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        AnimatedContent: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // The back lambda is rebuilt on each recomposition, capturing the nav given at
        // construction.
        ShareRelayInviteScreen(graph, onBack = { nav.popBackStack() })
    }
}
