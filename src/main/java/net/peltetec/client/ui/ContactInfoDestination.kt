/*
 * Hosts the contact info screen and maps its four callbacks onto navigation routes. The shared tab
 * index is written before leaving for chat, so it is already 0 when the tabs entry shows again.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.contacts.ContactInfoScreen

/** Contact info + Safety numbers + Unfriend, backed by [ContactInfoScreen]. */
internal class ContactInfoDestination(
    private val graph:    AppGraph,
    private val nav:      NavHostController,
    private val tabState: MutableIntState,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The id comes from the "id" argument, not "contactId" as in chat, and is reused unchanged
        // in the chat and safety routes.
        val contactId = entry.arguments?.getString("id").orEmpty()
        // popUpTo("tabs") in onOpenChat removes entries above tabs, so Back from chat skips this
        // screen; unfriending pops back to tabs and keeps it.
        ContactInfoScreen(
            graph            = graph,
            contactId        = contactId,
            onBack           = { nav.popBackStack() },
            onOpenChat       = {
                tabState.intValue = 0
                nav.navigate("chat/$contactId") { popUpTo("tabs") }
            },
            onOpenSafety     = { nav.navigate("safety/$contactId") },
            onUnfriendedExit = { nav.popBackStack("tabs", inclusive = false) },
        )
    }
}
