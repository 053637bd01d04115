package net.peltetec.client.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import net.peltetec.client.R
import net.peltetec.client.demo.DemoMode
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.settings.NotificationAccess

/**
 * The one-time disclosure for background receive.
 *
 * Shown once after onboarding completes, gated by [SettingsStore.backgroundIntroShown], and never in
 * DemoMode. "Continue" marks the intro shown, refreshes the background controller and asks for the
 * POST_NOTIFICATIONS permission if notifications are not enabled yet. "Keep off" turns background
 * receive off and marks the intro shown. If the permission ends up refused, a follow-up dialog offers
 * to open the app's notification settings.
 */
@Composable
fun BackgroundIntro(graph: AppGraph) {
    val context = LocalContext.current
    // Computed once per graph and afterwards only cleared locally, so closing the dialog hides it
    // at once without the settings being read again.
    var show by remember(graph) {
        mutableStateOf(BackgroundIntroPolicy.shows(graph.settings, DemoMode.blocksConnect(graph.kv)))
    }
    var refused by remember { mutableStateOf(false) }

    // The granted flag is ignored; refusal is judged by whether notifications are enabled once the
    // request returns.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        refused = !NotificationAccess.enabled(context)
    }

    // Drawn before the early return below, because by the time the permission result arrives the
    // intro has already set show to false.
    if (refused) {
        AlertDialog(
            onDismissRequest = { refused = false },
            confirmButton = {
                TextButton(onClick = {
                    refused = false
                    NotificationAccess.openSettings(context)
                }, modifier = Modifier.testTag("backgroundIntro.openSettings")) {
                    Text(stringResource(R.string.background_intro_open_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = { refused = false }, modifier = Modifier.testTag("backgroundIntro.notNow")) {
                    Text(stringResource(R.string.background_intro_not_now))
                }
            },
            text = { Text(stringResource(R.string.background_intro_refused)) },
        )
    }

    if (!show) return

    // Both buttons set backgroundIntroShown, so once a choice is made the intro does not return on
    // a later launch.
    AlertDialog(
        onDismissRequest = { }, // not dismissable by tapping outside — the user must take a stance
        confirmButton = {
            TextButton(onClick = {
                show = false
                graph.settings.backgroundIntroShown = true
                graph.background.refresh()
                if (!NotificationAccess.enabled(context)) {
                    // Skipped when notifications are already enabled, so no result arrives and the
                    // refused dialog cannot appear.
                    notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }, modifier = Modifier.testTag("backgroundIntro.continue")) {
                Text(stringResource(R.string.background_intro_continue))
            }
        },
        dismissButton = {
            TextButton(onClick = {
                show = false
                graph.settings.backgroundReceive = false
                graph.settings.backgroundIntroShown = true
                graph.background.refresh() // enact the "off" choice
            }, modifier = Modifier.testTag("backgroundIntro.keepOff")) {
                Text(stringResource(R.string.background_intro_keep_off))
            }
        },
        title = { Text(stringResource(R.string.background_intro_title)) },
        text = { Text(stringResource(R.string.background_intro_body)) },
    )
}
