/*
 * Renders BlockedScreen with the shared AppGraph as navigation destination content; the animation
 * scope and back stack entry it receives are unused.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.requests.BlockedScreen

/**
 * Implementing the composable function type lets an instance be passed where destination content
 * is expected.
 */
internal class BlockedNavContent(
    private val graph: AppGraph,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        AnimatedContent: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        BlockedScreen(graph)
    }
}
