/*
 * Builds the Compose settings sections for receiving messages in the background, keeping the app
 * from being stopped, and how much of a message notifications show.
 * BackgroundAndNotificationGroups keeps its own copy of the background flag and updates it through
 * BackgroundGroup's onChanged callback, so the notifications section appears and disappears with
 * the toggle. BackgroundGroup writes each change to graph.settings and then calls
 * graph.background.refresh(). It also re-reads whether notifications are allowed on resume and
 * after the permission request. BatteryRow turns BrandBattery's maker-specific actions into
 * buttons. NotificationsGroup stores the chosen preview level and reports it to graph.notifier.
 */
package net.peltetec.client.ui.settings

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import net.peltetec.client.model.BackgroundCopy
import net.peltetec.client.model.NotificationPreview
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.background.BrandBattery
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * Background receive and notification behaviour. The notification group is only shown while
 * background receive is on.
 */
@Composable
fun BackgroundAndNotificationGroups(graph: AppGraph) {
    // This state is separate from BackgroundGroup's own. Both start from the stored setting but
    // are kept in step only through onChanged, which fires when the user continues in the dialog
    // or switches the toggle off.
    val on = remember(graph) { mutableStateOf(graph.settings.backgroundReceive) }
    BackgroundGroup(graph, onChanged = { v -> on.value = v })
    if (on.value) NotificationsGroup(graph)
}

/**
 * The background-receive toggle. Turning it on first shows an explanation dialog; the setting is
 * only stored once the user continues.
 */
@Composable
fun BackgroundGroup(graph: AppGraph,
                    onChanged: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    // Keyed on graph, so a different graph re-reads its stored flag instead of keeping the old
    // value.
    val on = remember(graph) { mutableStateOf(graph.settings.backgroundReceive) }
    // True only while the intro dialog is showing. Turning the switch on sets this instead of the
    // setting, so the toggle stays off until Continue is pressed.
    val explain = remember { mutableStateOf(false) }
    // Not keyed on anything. It is kept current by the permission result callback and the resume
    // effect below.
    val notificationsOn = remember { mutableStateOf(NotificationAccess.enabled(context)) }

    // The callback ignores the granted Boolean and queries NotificationAccess again, so the state
    // matches what the system reports rather than just the dialog's answer.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notificationsOn.value = NotificationAccess.enabled(context)
    }

    // Re-read the notification state on every resume so the "off" notice reflects changes made in
    // the system settings.
    LifecycleResumeEffect(Unit) {
        notificationsOn.value = NotificationAccess.enabled(context)
        // Nothing needs undoing on pause. LifecycleResumeEffect requires the block to end with
        // onPauseOrDispose, so it is left empty.
        onPauseOrDispose { }
    }

    // Dismissing the dialog or pressing "Not now" only hides it. The on state and the stored
    // settings stay unchanged.
    if (explain.value) AlertDialog(
        onDismissRequest = { explain.value = false },
        confirmButton = {
            TextButton(
                onClick = {
                    explain.value = false
                    on.value = true
                    graph.settings.backgroundReceive = true
                    graph.settings.backgroundIntroShown = true
                    onChanged(true)
                    graph.background.refresh()
                    // Ask for the notification permission if notifications aren't allowed yet
                    if (!NotificationAccess.enabled(context)) {
                        // The permission is requested after the setting is stored and refresh()
                        // has run, so background receive stays on whether or not the user grants
                        // it.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
                modifier = Modifier.testTag("settings.background.continue")
            ) {
                Text(BackgroundCopy.introContinue)
            }
        },
        dismissButton = {
            TextButton(
                onClick = { explain.value = false },
                modifier = Modifier.testTag("settings.background.cancel")
            ) {
                Text("Not now")
            }
        },
        title = { Text(BackgroundCopy.introTitle) },
        text = { Text(BackgroundCopy.introBody) }
    )

    SettingsGroup("Background") {
        ToggleRow(
            "Receive messages in the background",
            "pelteTec stays connected to your relay so messages arrive and calls ring while the app is closed. Your relay sees your phone online more of the time. It still can't read your messages or see your keys. With it off, calls ring only while pelteTec is open.",
            on.value,
            "settings.background",
            { v ->
                if (v) explain.value = true
                else {
                    // Switching off takes effect at once without a dialog. It follows the same
                    // order as Continue: local state, stored setting, parent callback, then
                    // refresh().
                    on.value = false
                    graph.settings.backgroundReceive = false
                    onChanged(false)
                    graph.background.refresh()
                }
            }
        )
        // The notice shows only for the combination on = true and notificationsOn = false. With
        // background receive off it stays hidden, whatever the notification state is.
        if (on.value && !notificationsOn.value) {
            GroupDivider()
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
                verticalArrangement = Arrangement.spacedBy(RCSpace.xs)
            ) {
                Text(
                    "Notifications are off for pelteTec. Messages still arrive in the background, but you'll only see them when you open pelteTec.",
                    color = RC.colors.textSecondary,
                    fontSize = 13.sp
                )
                // After the user comes back from the system settings, the resume effect re-reads
                // access and hides this notice if notifications were turned on.
                TextButton(onClick = { NotificationAccess.openSettings(context) }) {
                    Text(BackgroundCopy.openNotificationSettings)
                }
            }
        }
        if (on.value) {
            GroupDivider()
            // Battery guidance appears only while background receive is on.
            BatteryRow()
        }
    }
}

/**
 * Battery guidance with maker-specific shortcuts. If a shortcut can't be opened, a generic hint is
 * shown instead.
 */
@Composable
private fun BatteryRow() {
    val context = LocalContext.current
    // The elvis fallback passes an empty string to BrandBattery when the manufacturer is null, so
    // every BrandBattery call here always receives a String.
    val maker = Build.MANUFACTURER ?: ""
    // This is one flag shared by all the shortcut buttons. Each tap overwrites it, so the fallback
    // hint reflects only the most recent shortcut.
    val failed = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("settings.battery")
            .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
        verticalArrangement = Arrangement.spacedBy(RCSpace.xs)
    ) {
        Text("Make sure pelteTec isn't stopped", color = RC.colors.textPrimary, fontSize = 16.sp)
        Text(BackgroundCopy.batteryBody(BrandBattery.makerName(maker)),
            color = RC.colors.textSecondary, fontSize = 12.sp)
        for (a in BrandBattery.actions(maker)) {
            // BrandBattery.open returns a Boolean, and failed is set to its negation. A false
            // return shows the generic hint below, and a later true return hides it again.
            TextButton(onClick = {
                failed.value = !BrandBattery.open(context, BrandBattery.intents(a, context.packageName))
            }) {
                Text(label(a), color = RC.colors.accent)
            }
        }
        // This is a second action list for incoming calls. When it is empty for this maker, the
        // explanatory text and its buttons are not shown at all.
        val incoming = BrandBattery.callActions(maker)
        if (incoming.isNotEmpty()) {
            Text("For calls to ring while pelteTec is closed on Xiaomi phones, also allow these.",
                modifier = Modifier.padding(top = RCSpace.sm),
                color = RC.colors.textSecondary, fontSize = 12.sp)
            for (a in incoming) {
                TextButton(onClick = {
                    failed.value = !BrandBattery.open(context, BrandBattery.intents(a, context.packageName))
                }) {
                    Text(label(a), color = RC.colors.accent)
                }
            }
        }
        if (failed.value) {
            Text("Open your phone's battery settings and allow pelteTec to run in the background.",
                modifier = Modifier.testTag("settings.battery.failed"),
                color = RC.colors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * This when is an expression over the Action enum, so it must cover every constant. Adding a
 * constant without a label here stops compilation.
 */
private fun label(a: BrandBattery.Action): String = when (a) {
    BrandBattery.Action.AUTOSTART -> "Autostart"
    BrandBattery.Action.BATTERY_SAVER -> "Battery Saver"
    BrandBattery.Action.APP_INFO -> "App Info"
    BrandBattery.Action.GUIDE -> "How to Set It Up"
    BrandBattery.Action.LOCK_SCREEN -> "Show on lock screen"
    BrandBattery.Action.POPUP_BACKGROUND -> "Display pop-up windows while running in the background"
}

/** Choice of how much of a message is shown in notifications. */
@Composable
fun NotificationsGroup(graph: AppGraph) {
    // Keyed on graph like the other settings state. The stored preview level is read once per
    // graph.
    val preview = remember(graph) { mutableStateOf(graph.settings.notificationPreview) }
    SettingsGroup("Notifications") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(RCSpace.md),
            verticalArrangement = Arrangement.spacedBy(RCSpace.xs)
        ) {
            Text("Show in alerts",
                modifier = Modifier.padding(horizontal = RCSpace.sm),
                color = RC.colors.textPrimary, fontSize = 16.sp)
            // Produces one row for each NotificationPreview entry, in declaration order. Each
            // row's test tag is built from p.raw, for example "settings.preview." followed by that
            // value.
            for (p in NotificationPreview.entries) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("settings.preview." + p.raw)
                        .selectable(
                            selected = preview.value == p,
                            role = Role.RadioButton,
                            onClick = {
                                preview.value = p
                                graph.settings.notificationPreview = p
                                graph.notifier.previewModeChanged(p)
                            }
                        )
                        .padding(RCSpace.sm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shares the same selected expression as the row's selectable, so the button
                    // and the row's semantics always agree.
                    RadioButton(
                        selected = preview.value == p,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = RC.colors.accent)
                    )
                    Spacer(Modifier.width(RCSpace.sm))
                    Text(p.label, color = RC.colors.textPrimary, fontSize = 16.sp)
                }
            }
            Text("With \u201cName and message\u201d, Android keeps the message text in its list of notifications, outside pelteTec's encrypted storage, until you open the chat or clear it.",
                modifier = Modifier.padding(horizontal = RCSpace.sm),
                color = RC.colors.textSecondary, fontSize = 12.sp)
        }
    }
}
