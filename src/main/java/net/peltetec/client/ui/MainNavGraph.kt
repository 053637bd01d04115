package net.peltetec.client.ui

import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.ui.Modifier
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.contacts.ContactsScreen
import net.peltetec.client.ui.contacts.SafetyNumberScreen
import net.peltetec.client.ui.theme.RC

/**
 * Registers the main app routes. The same tabState and graph instances are handed to every route
 * that takes them.
 */
fun NavGraphBuilder.mainNavGraph(
    nav: NavHostController,
    graph: AppGraph,
    tabState: MutableIntState,
    resetTab: () -> Unit,
) {
    composable("tabs") { tabsRoute(graph, tabState, resetTab, nav) }
    composable("add") { addRoute(graph, nav) }
    composable("mycode") { myCodeRoute(graph, nav) }
    composable("requests") { requestsRoute(graph, nav) }
    composable("request/{id}") { requestRoute(graph, nav, tabState) }
    composable("chat/{contactId}") { chatRoute(graph, nav) }
    composable("contact/{id}") { contactRoute(graph, nav, tabState) }
    // A missing "id" argument is passed on as an empty string rather than skipping the screen.
    composable("safety/{id}") { SafetyNumberScreen(graph, it.arguments?.getString("id") ?: "", { nav.popBackStack() }) }
    // Opening a chat from here pops "newchat" inclusively, so Back from the chat skips the picker
    // and returns to the screen below it.
    composable("newchat") {
        ContactsScreen(
            graph = graph,
            modifier = Modifier.background(RC.colors.surface).systemBarsPadding(),
            onAdd = { nav.navigate("add") },
            onChat = { nav.navigate("chat/$it") { popUpTo("newchat") { inclusive = true } } },
        )
    }
    composable("blocked") { blockedRoute(graph) }
    composable("connection") { connectionRoute(graph, nav) }
    composable("relayinvite") { relayInviteRoute(graph, nav) }
}
