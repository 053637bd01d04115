/*
 * Turns a chat back-stack entry into a ChatScreen by reading the contact id argument and wiring
 * Back to a plain pop of this entry.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.chat.ChatScreen

/** `chat/{contactId}` — single conversation thread. */
internal class ChatDestination(
    private val graph: AppGraph,
    private val nav:   NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or missing key yields an empty id instead of null, so
        // ChatScreen always receives a String.
        val contactId = entry.arguments?.getString("contactId").orEmpty()
        ChatScreen(
            graph      = graph,
            contactId  = contactId,
            onBack     = { nav.popBackStack() },
        )
    }
}
