/*
 * Registers the app's main screens on a NavGraphBuilder under fixed string routes, some with an
 * {id} or {contactId} placeholder. Most routes hand off to private helpers that build a
 * destination object from the shared AppGraph and NavHostController and run it with the route's
 * back stack entry inside its AnimatedContentScope. The tab index state is shared by the tabs
 * screen, the request detail and the contact info routes.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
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

fun NavGraphBuilder.mainNavGraph(
    nav: NavHostController,
    graph: AppGraph,
    tabState: MutableIntState,
    onReset: () -> Unit,
) {
    // Only the tabs route receives onReset.
    composable("tabs") { tabsRoute(graph, tabState, onReset, nav, it) }
    composable("add") { addRoute(graph, nav, it) }
    composable("mycode") { myCodeRoute(graph, nav, it) }
    composable("requests") { requestsRoute(graph, nav, it) }
    // Request detail and contact info also receive the shared tab state, not only the graph and
    // controller.
    composable("request/{id}") { requestRoute(graph, nav, tabState, it) }
    composable("chat/{contactId}") { chatRoute(graph, nav, it) }
    composable("contact/{id}") { contactRoute(graph, nav, tabState, it) }
    // A missing id argument reaches the safety number screen as an empty string, and its back
    // action pops one entry.
    composable("safety/{id}") { SafetyNumberScreen(graph, it.arguments?.getString("id") ?: "", { nav.popBackStack() }) }
    composable("newchat") {
        ContactsScreen(
            graph = graph,
            modifier = Modifier.background(RC.colors.surface).systemBarsPadding(),
            onAdd = { nav.navigate("add") },
            onChat = { nav.navigate("chat/$it") { popUpTo("newchat") { inclusive = true } } },
        )
    }
    // The blocked list gets no nav controller.
    composable("blocked") { blockedRoute(graph, it) }
    composable("connection") { connectionRoute(graph, nav, it) }
    composable("relayinvite") { relayInviteRoute(graph, nav, it) }
}

// The routes' bodies are the destination classes; each gets the back stack entry it reads its
// arguments from.

@Composable
private fun AnimatedContentScope.tabsRoute(
    graph: AppGraph, tabState: MutableIntState, onReset: () -> Unit, nav: NavHostController, entry: NavBackStackEntry,
) = MainScreenNavContent(graph, tabState, onReset, nav)(this, entry)

/**
 * A new destination object is built each time this runs; with makes it the receiver so invoke is
 * called on it with the entry.
 */
@Composable
private fun AnimatedContentScope.addRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) =
    with(AddContactDestination(graph, nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.myCodeRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) =
    with(MyCodeDestination(graph, nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.requestsRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) =
    with(RequestsDestination(graph, nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.requestRoute(
    graph: AppGraph, nav: NavHostController, tabState: MutableIntState, entry: NavBackStackEntry,
) = with(RequestDetailDestination(graph, nav, tabState)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.chatRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) =
    with(ChatDestination(graph, nav)) { invoke(entry) }

@Composable
private fun AnimatedContentScope.contactRoute(
    graph: AppGraph, nav: NavHostController, tabState: MutableIntState, entry: NavBackStackEntry,
) = with(ContactInfoDestination(graph, nav, tabState)) { invoke(entry) }

/**
 * These NavContent objects are called directly as functions, with the scope and entry passed
 * explicitly.
 */
@Composable
private fun AnimatedContentScope.blockedRoute(graph: AppGraph, entry: NavBackStackEntry) =
    BlockedNavContent(graph)(this, entry)

@Composable
private fun AnimatedContentScope.connectionRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) =
    ConnectionSettingsNavContent(graph, nav)(this, entry)

@Composable
private fun AnimatedContentScope.relayInviteRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) =
    ShareRelayInviteNavContent(graph, nav)(this, entry)
