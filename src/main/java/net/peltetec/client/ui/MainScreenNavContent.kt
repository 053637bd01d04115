/*
 * Hosts the tabbed home screen. The index in tabState picks which tab screen renders, and RCTabBar
 * writes the tapped tab's ordinal back into it. Tab screens get the shared AppGraph, an inset
 * modifier and callbacks that push string routes. A call-log flow is collected only to badge the
 * Calls tab.
 */
package net.peltetec.client.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storeFlow
import net.peltetec.client.ui.calls.CallsTab
import net.peltetec.client.ui.chats.ChatsScreen
import net.peltetec.client.ui.contacts.ContactsScreen
import net.peltetec.client.ui.settings.SettingsScreen
import net.peltetec.client.ui.theme.RC

/**
 * tabState is owned by the caller, so the selected tab lives outside this class and must always
 * hold a valid MainTab ordinal.
 */
internal class MainScreenNavContent(
    private val graph: AppGraph,
    private val tabState: androidx.compose.runtime.MutableIntState,
    private val onReset: () -> Unit,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        AnimatedContent: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Computed once per composition so every tab screen below receives the same value through
        // LocalTabBarClearance.
        val clearance = tabBarClearance()
        // Only top and horizontal system-bar insets are padded; the bottom inset is not applied to
        // tab screens.
        val screenMod = Modifier.windowInsetsPadding(
            WindowInsets.systemBars.only(
                WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
            ),
        )
        // Live call rows so the Calls tab badge tracks the call log.
        val rows by remember(graph) {
            // remember keyed on graph keeps one flow per graph across recompositions, so
            // collection is not restarted; storeFlow also receives graph::storesClosedForWipe.
            storeFlow(graph::storesClosedForWipe) { graph.callLog.observe() }
        }.collectAsState(emptyList())
        // Any intValue outside 0 until MainTab.entries.size throws here.
        val cur = MainTab.entries[tabState.intValue]
        Box(Modifier.fillMaxSize().background(RC.colors.surface)) {
            CompositionLocalProvider(LocalTabBarClearance provides clearance) {
                when (cur) {
                    // Route strings such as "chat/$it" put the callback argument straight into the
                    // path.
                    MainTab.Chats    -> ChatsScreen(
                        graph, screenMod,
                        onOpenChat          = { nav.navigate("chat/$it") },
                        onOpenRequests = { nav.navigate("requests") },
                        onConnectionSettings = { nav.navigate("connection") },
                        onNewChat = { nav.navigate("newchat") },
                    )
                    MainTab.Calls    -> CallsTab(graph, screenMod)
                    MainTab.Contacts -> ContactsScreen(
                        graph, screenMod,
                        onAdd = { nav.navigate("add") },
                        // A contact row opens its info screen, which offers Message.
                        onChat  = { nav.navigate("contact/$it") },
                    )
                    MainTab.Settings -> SettingsScreen(
                        graph, screenMod,
                        onMyCode = { nav.navigate("mycode") },
                        onConnection = { nav.navigate("connection") },
                        onBlocked = { nav.navigate("blocked") },
                        onReset       = onReset,
                    )
                    else             -> {}
                }
            }
            // selected is read again from tabState, and onSelect stores the ordinal, so a tap
            // recomposes this content with the new tab.
            RCTabBar(
                selected = MainTab.entries[tabState.intValue],
                onSelect = { tabState.intValue = it.ordinal },
                modifier = Modifier.align(Alignment.BottomCenter),
                badges = mapOf(
                    MainTab.Calls to if (MainTab.entries[tabState.intValue] != MainTab.Calls) {
                        // Counted only while another tab is selected; on the Calls tab the badge
                        // is forced to 0, so 3 unseen missed calls show as 3 from Chats but 0 on
                        // Calls.
                        graph.callLog.unseenMissed(rows)
                    } else 0,
                ),
            )
        }
    }
}
