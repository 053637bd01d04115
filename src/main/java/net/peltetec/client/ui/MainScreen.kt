package net.peltetec.client.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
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
        // The routes and their screens are registered by mainNavGraph; onReset reaches Settings.
        NavHost(navController = nav, startDestination = "tabs") {
            mainNavGraph(nav, graph, tabState, onReset)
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
        // Taking the link empties the inbox, which restarts this effect; the link taken is still
        // handed on.
        withContext(NonCancellable + Dispatchers.IO) { graph.mainInvites.offer(link) }
    }
    prompt?.let {
        InviteConfirmDialog(
            prompt = it,
            onConfirm = { p ->
                graph.appScope.launch(Dispatchers.IO) { graph.mainInvites.confirm(p) }
            },
            onCancel = graph.mainInvites::cancel,
        )
    }
}
