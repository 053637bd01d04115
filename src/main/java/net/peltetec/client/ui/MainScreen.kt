package net.peltetec.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.call.CallOverlay
import net.peltetec.client.ui.onboarding.InviteConfirmDialog

/**
 * The signed-in shell: a NavHost whose start destination is the bottom-tab
 * scaffold, with detail screens pushed on top of it. A call overlay wraps the
 * whole navigation so it shows whatever screen is open.
 *
 * Pending relay invites surface a [net.peltetec.client.ui.onboarding.InviteConfirmDialog]
 * over the whole app, regardless of which tab is showing.
 */
@Composable
fun MainScreen(graph: AppGraph, onReset: () -> Unit) {
    val nav = rememberNavController()
    // Hoisted and saveable so the selected tab survives configuration changes, and so routes
    // pushed above the tabs can switch it back to the chats tab.
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    CallOverlay(graph) {
        NavHost(navController = nav, startDestination = "tabs") {
            composable("tabs") {
                Tabs(
                    graph = graph,
                    onReset = onReset,
                    onOpenChat = { nav.navigate("chat/$it") },
                    onNewChat = { nav.navigate("newchat") },
                    onAddContact = { nav.navigate("add") },
                    onShowMyCode = { nav.navigate("mycode") },
                    onOpenConnection = { nav.navigate("connection") },
                    onOpenRequests = { nav.navigate("requests") },
                    selectedTab = tabState,
                )
            }
            composable("chat/{contactId}") { entry ->
                val contactId = entry.arguments?.getString("contactId") ?: return@composable
                ChatScreen(
                    graph = graph,
                    contactId = contactId,
                    onBack = { nav.popBackStack() },
                    onViewMember = { nav.navigate("contact/$it") },
                    onUnengage = { nav.popBackStack() },
                )
            }
            composable("newchat") {
                NewChatScreen(
                    graph = graph,
                    onBack = { nav.popBackStack() },
                    onOpenChat = {
                        tabState.intValue = 0 // the opened chat shows over the chats tab
                        nav.navigate("chat/$it") { popUpTo("tabs") }
                    },
                    onAddByCode = {
                        nav.navigate("add") { popUpTo("tabs") }
                    },
                    onScanQr = {
                        // Opens the paste form.
                        nav.navigate("add") { popUpTo("tabs") }
                    },
                )
            }
            composable("contact/{contactId}") { entry ->
                val contactId = entry.arguments?.getString("contactId") ?: return@composable
                ContactScreen(
                    graph = graph,
                    contactId = contactId,
                    onBack = { nav.popBackStack() },
                    onOpenChat = { nav.navigate("chat/$it") { popUpTo("tabs") } },
                )
            }
            composable("connection") {
                ConnectionScreen(
                    graph = graph,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("requests") {
                RequestsScreen(
                    graph = graph,
                    onBack = { nav.popBackStack() },
                    onOpen = { nav.navigate("contact/$it") },
                )
            }
            composable("add") {
                AddContactScreen(
                    onBack = { nav.popBackStack() },
                    onAdded = { id -> nav.navigate("chat/$id") { popUpTo("tabs") } },
                    graph = graph,
                )
            }
            composable("mycode") {
                ShareCodeScreen(
                    graph = graph,
                    onBack = { nav.popBackStack() },
                    onOpenConnection = { nav.navigate("connection") },
                )
            }
        }
    }
    // A requested chat (e.g. from a notification) is opened once, then cleared.
    val chatToOpen by graph.chatToOpen.collectAsState()
    LaunchedEffect(chatToOpen) {
        val chatId = chatToOpen ?: return@LaunchedEffect
        // Clear the request before navigating so this effect, re-keyed on the new null value,
        // returns early, and the same chat is not opened again on the next recomposition.
        graph.chatToOpen.value = null
        tabState.intValue = 0 // opening a chat lands on the chats tab
        // launchSingleTop avoids stacking a second copy when the top destination already has this
        // route.
        nav.navigate("chat/$chatId") { launchSingleTop = true }
    }
    BackgroundIntro(graph)
    MainInvites(graph)
}

/**
 * Surfaces a consent prompt for pending relay invites. See
 * [net.peltetec.client.service.RelayInviteController].
 */
@Composable
private fun MainInvites(graph: AppGraph) {
    val inbox by graph.inbox.pending.collectAsState()
    val prompt by graph.mainInvites.prompt.collectAsState()
    // Runs again each time the pending inbox changes. Each run takes at most one link, and returns
    // early when take() yields null.
    LaunchedEffect(inbox) {
        val link = graph.inbox.take() ?: return@LaunchedEffect
        withContext(Dispatchers.IO) { graph.mainInvites.offer(link) }
    }
    prompt?.let {
        InviteConfirmDialog(
            pending = it,
            onConfirm = { p ->
                graph.appScope.launch(Dispatchers.IO) { graph.mainInvites.confirm(p) }
            },
            onCancel = graph.mainInvites::cancel,
        )
    }
}
