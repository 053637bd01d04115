/*
 * Builds a Compose settings screen that reads and writes everything through one AppGraph.
 * SettingsScreen stacks titled or untitled cards made by SettingsGroup. Its rows either call
 * navigation callbacks supplied by the caller or change values in graph.settings directly. Most
 * toggles keep a local copy of the stored value, read once per graph, and write through on change;
 * some writes are followed by an apply call on the graph so the running core picks them up.
 * Reconnect, key rotation, update checks and identity reset run in coroutines, and reset ends by
 * calling onReset whether it succeeds or reports a failure.
 */
package net.peltetec.client.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.SettingsCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.storage.Appearance
import net.peltetec.client.service.update.CheckStatus
import net.peltetec.client.ui.AvatarView
import net.peltetec.client.ui.LocalTabBarClearance
import net.peltetec.client.ui.RotateKeysModel
import net.peltetec.client.ui.RotateKeysRow
import net.peltetec.client.ui.ScreenHeader
import net.peltetec.client.ui.ScreenTopBarHeight
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/**
 * Entry point for the screen; onMyCode, onConnection and onBlocked are called straight from row
 * taps, while onReset is called only by the reset flow at the bottom, after it finishes.
 */
@Composable
fun SettingsScreen(
  graph: AppGraph,
  modifier: Modifier,
  onMyCode: () -> Unit,
  onConnection: () -> Unit,
  onBlocked: () -> Unit,
  onReset: () -> Unit,
) {
  // Coroutines launched here (reconnect, rotation confirm) belong to this composition and are
  // cancelled when the screen leaves it.
  val scope = rememberCoroutineScope()
  // Keyed on graph, so a different graph gets a fresh model; the lambda defers graph.rotateKeys()
  // until the model itself invokes it.
  val rotationModel = remember(graph) { RotateKeysModel(graph.rotationStore, { graph.rotateKeys() }) }
  // Runs once per model instance, so the rotation state is refreshed on first show and again only
  // if the graph changes.
  LaunchedEffect(rotationModel) { rotationModel.refresh() }
  // Only the rotating flag is projected, and distinctUntilChanged keeps repeated equal states from
  // recomposing; it reads false until the model's first emission.
  val rotating by
    remember(rotationModel) { rotationModel.state.map { it.rotating }.distinctUntilChanged() }
      .collectAsState(initial = false)
  // Read once per graph, not observed, so a name saved elsewhere shows only when this screen is
  // composed again; null becomes an empty string so the fallbacks below apply.
  val name = remember(graph) { graph.settings.displayName ?: "" }
  // Re-read the own key whenever the rotation state flips.
  val key = remember(graph, rotating) { graph.settings.ownIdentityKey ?: "" }
  // Disables reconnect while an attempt is running.
  var reconnecting by remember { mutableStateOf(false) }
  // Collected so the screen recomposes when the error changes; its value is used only as the key
  // that forces serverUrl to be read again.
  val relayError = graph.relaySwitchError.collectAsState().value
  // Re-read the saved relay address after a relay switch error changes.
  val serverUrl = remember(graph, relayError) { graph.settings.serverUrl ?: "" }

  // Keeps the last row clear of the tab bar.
  val readableClearance = maxOf(RCSpace.xl, LocalTabBarClearance.current)

  // Padding comes after verticalScroll, so it sits inside the scrolled content and the last group
  // can be scrolled fully above the tab bar.
  Column(
    modifier = modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(bottom = readableClearance),
    verticalArrangement = Arrangement.spacedBy(RCSpace.xl),
  ) {
    // Top padding of ScreenTopBarHeight keeps the header below the top bar that overlays the
    // screen.
    ScreenHeader("Settings", Modifier.padding(top = ScreenTopBarHeight))

    SettingsGroup(null) {
      // Avatar, name and key are read as one item.
      Row(
        modifier = Modifier.fillMaxWidth().padding(RCSpace.lg).semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(RCSpace.lg),
      ) {
        // With no stored name the avatar gets "?" instead of an empty string.
        AvatarView(name.ifEmpty { "?" }, 56.dp)
        Column(verticalArrangement = Arrangement.spacedBy(RCSpace.xs)) {
          Text(
            name.ifEmpty { "No Name" },
            color = RC.colors.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          // The key line is left out entirely when no own key is stored, rather than showing an
          // empty preview.
          if (key.isNotEmpty()) {
            Text(
              ContactCard.preview(key),
              color = RC.colors.textSecondary,
              fontFamily = FontFamily.Monospace,
              maxLines = 1,
            )
          }
        }
      }
      GroupDivider()
      // Chevron is off here, unlike the default, so the row shows no trailing arrow.
      SettingsRow(
        icon = Icons.Filled.QrCode,
        title = "Show QR Code",
        chevron = false,
        onClick = onMyCode,
      )
    }

    SettingsGroup("Appearance") { AppearancePicker(graph) }

    SettingsGroup("Server") {
      // Shows the saved relay address, or "Not set" when it is missing or empty.
      SettingsRow(
        icon = Icons.Filled.Settings,
        title = "Server Settings",
        value = serverUrl.ifEmpty { "Not set" },
        onClick = onConnection,
      )
      GroupDivider()
      // The row is disabled both without a server address and while an attempt runs; setting the
      // flag before launching disables it at once, so a second tap cannot start another attempt.
      SettingsRow(
        icon = Icons.Filled.Refresh,
        title = "Reconnect",
        chevron = false,
        enabled = serverUrl.isNotEmpty() && !reconnecting,
        onClick = {
          reconnecting = true
          scope.launch {
            // reconnectNow suspends; the flag is cleared only after it returns, which re-enables
            // the row.
            graph.connection.reconnectNow()
            reconnecting = false
          }
        },
      )
    }

    SettingsGroup(null) {
      SettingsRow(
        icon = Icons.Filled.People,
        title = "Blocked",
        onClick = onBlocked,
      )
    }

    SettingsGroup("Security") {
      // The dialog's confirm runs the rotation through the model.
      RotateKeysRow(model = rotationModel) { scope.launch { rotationModel.confirm() } }
      GroupDivider()
      ExtraTrafficRow(graph)
      GroupDivider()
      IncognitoKeyboardRow(graph)
      GroupDivider()
      WarnBeforeSavingRow(graph)
      GroupDivider()
      AutoPreviewsRow(graph)
    }
    // These helpers add their own SettingsGroup cards, so they are called outside any group here.
    VideoQualityGroup(graph)
    BackgroundAndNotificationGroups(graph)

    SettingsGroup("Updates") {
      CheckForUpdatesRow(graph)
      GroupDivider()
      AutoUpdateCheckRow(graph)
    }

    // The reset row sits alone in an untitled card so the danger action is kept apart from other
    // rows.
    SettingsGroup(null) { ResetIdentityRow(graph, onReset) }

    SettingsGroup("About") { About() }
  }
}

/**
 * Local is1080 is read from settings once per graph and then mirrors every tap, so the selection
 * updates without re-reading storage.
 */
@Composable
fun VideoQualityGroup(graph: AppGraph) {
  var is1080 by remember(graph) { mutableStateOf(graph.settings.videoQuality1080) }
  SettingsGroup("Calls") {
    Text(
      "Video quality", color = RC.colors.textPrimary, fontSize = 16.sp,
      modifier = Modifier.padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
    )
    SingleChoiceSegmentedButtonRow(
      modifier = Modifier.fillMaxWidth()
        .padding(horizontal = RCSpace.md)
        .testTag("settings.videoQuality"),
    ) {
      // Each pair maps the stored boolean to its label: false is 720p, true is 1080p; the index
      // and size passed to itemShape give the first and last buttons their outer rounded corners.
      val options = listOf(false to "720p", true to "1080p")
      options.forEachIndexed { index, (value, label) ->
        SegmentedButton(
          selected = is1080 == value,
          onClick = {
            is1080 = value
            graph.settings.videoQuality1080 = value
            // As with extra traffic: the stored value reaches the core at once.
            graph.applyVideoConfig()
          },
          shape = SegmentedButtonDefaults.itemShape(index, options.size),
        ) { Text(label) }
      }
    }
    // Shown under the buttons whichever option is selected.
    Text(
      "1080p uses more data on both phones and is used only when the connection allows.",
      color = RC.colors.textSecondary, fontSize = 12.sp,
      modifier = Modifier.padding(RCSpace.lg),
    )
  }
}

/**
 * Draws an optional caption above a rounded raised card and stacks the content in a column inside
 * it; a null title leaves out the caption and its spacing slot.
 */
@Composable
fun SettingsGroup(title: String?, content: @Composable ColumnScope.() -> Unit) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg),
    verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
  ) {
    title?.let {
      Text(
        it,
        color = RC.colors.textSecondary,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = RCSpace.lg).semantics {},
      )
    }
    Column(
      modifier =
        Modifier.fillMaxWidth()
          .background(RC.colors.surfaceRaised, RoundedCornerShape(RCRadius.card)),
      content = content,
    )
  }
}

/**
 * Thin separator used between rows inside one card.
 */
@Composable fun GroupDivider() = HorizontalDivider(color = RC.colors.separator)

/**
 * One tappable row with icon, title, optional trailing value and optional chevron; when enabled is
 * false the row drops to half opacity and ignores taps.
 */
@Composable
private fun SettingsRow(
  icon: ImageVector,
  title: String,
  value: String? = null,
  chevron: Boolean = true,
  enabled: Boolean = true,
  onClick: () -> Unit,
) {
  // heightIn keeps at least a 44 dp touch target, and clickable comes before padding so the padded
  // area is tappable too.
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .heightIn(min = 44.dp)
        .alpha(if (enabled) 1f else 0.5f)
        .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
        .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
  ) {
    // No content description, since the title text already names the row for accessibility.
    Icon(icon, contentDescription = null, tint = RC.colors.accent, modifier = Modifier.size(22.dp))
    Text(title, color = RC.colors.textPrimary, fontSize = 16.sp)
    // The weighted spacer pushes the value and chevron to the end of the row.
    Spacer(Modifier.weight(1f).width(RCSpace.sm))
    value?.let {
      // weight(1f, fill = false) lets a short value take only its own width, while a long one
      // shares space with the spacer and is cut with an ellipsis instead of pushing the chevron
      // out.
      Text(
        it,
        color = RC.colors.textSecondary,
        fontSize = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f, fill = false),
      )
    }
    if (chevron) {
      Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = RC.colors.textSecondary)
    }
  }
}

/**
 * Three-way picker driven by graph.appearance, so the selected segment follows that state rather
 * than a local copy.
 */
@Composable
private fun AppearancePicker(graph: AppGraph) {
  val appearance by graph.appearance.collectAsState()
  val options =
    listOf(Appearance.LIGHT to "Light", Appearance.DARK to "Dark", Appearance.SYSTEM to "Match System")
  SingleChoiceSegmentedButtonRow(
    modifier =
      Modifier.fillMaxWidth()
        .padding(RCSpace.md)
        .semantics {},
  ) {
    // Each tap stores the choice first and then updates the shared state that the theme observes.
    options.forEachIndexed { index, (value, label) ->
      SegmentedButton(
        selected = appearance == value,
        onClick = {
          graph.settings.appearance = value
          // The theme and this picker read graph.appearance, so the choice shows at once.
          graph.appearance.value = value
        },
        shape = SegmentedButtonDefaults.itemShape(index, options.size),
        colors =
          SegmentedButtonDefaults.colors(
            activeContainerColor = RC.colors.accentMuted,
            activeContentColor = RC.colors.accentOnMuted,
            inactiveContainerColor = RC.colors.surfaceRaised,
            inactiveContentColor = RC.colors.textPrimary,
          ),
      ) { Text(label) }
    }
  }
}

/**
 * The whole column, footnote included, toggles the value; the Switch gets a null onCheckedChange
 * so it only displays state and taps are handled once by the row.
 */
@Composable
fun ToggleRow(title: String, footnote: String?, checked: Boolean, tag: String? = null, onChange: (Boolean) -> Unit) {
  // testTag is added only when a tag is given; otherwise an empty Modifier keeps the chain
  // unchanged.
  Column(
    modifier =
      Modifier.fillMaxWidth()
        .toggleable(value = checked, role = Role.Switch, onValueChange = onChange)
        .then(if (tag != null) Modifier.testTag(tag) else Modifier)
        .padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
    verticalArrangement = Arrangement.spacedBy(RCSpace.xs),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(title, color = RC.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
      Switch(
        checked = checked,
        onCheckedChange = null,
        colors =
          SwitchDefaults.colors(
            checkedThumbColor = RC.colors.textOnAccent,
            checkedTrackColor = RC.colors.accent,
          ),
      )
    }
    footnote?.let {
      Text(it, color = RC.colors.textSecondary, fontSize = 12.sp)
    }
  }
}

/**
 * Turning this on or off stores the setting and then calls applyCoverTraffic so the change takes
 * effect without a restart.
 */
@Composable
private fun ExtraTrafficRow(graph: AppGraph) {
  var isOn by remember(graph) { mutableStateOf(graph.settings.extraTrafficProtection) }
  ToggleRow(
    title = "Extra traffic protection",
    footnote =
      "Sends small dummy messages while pelteTec is open, so it's somewhat harder for the relay to " +
        "tell when you're actually messaging. People you have open conversations with can tell " +
        "when pelteTec is open. Uses more data and battery.",
    checked = isOn,
    tag = "settings.extraTraffic",
  ) {
    isOn = it
    graph.settings.extraTrafficProtection = it
    graph.applyCoverTraffic()
  }
}

/**
 * Only the stored flag changes here; no apply call follows, so screens that read the flag pick it
 * up on their own.
 */
@Composable
private fun IncognitoKeyboardRow(graph: AppGraph) {
  var isOn by remember(graph) { mutableStateOf(graph.settings.incognitoKeyboard) }
  ToggleRow(
    title = "Incognito keyboard",
    footnote =
      "Turns off autocorrect and suggestions in chats, so your keyboard doesn't learn words from your messages.",
    checked = isOn,
  ) {
    isOn = it
    graph.settings.incognitoKeyboard = it
  }
}

/**
 * Unlike the other toggles, this value lives on graph.saveNotice, not graph.settings.
 */
@Composable
private fun WarnBeforeSavingRow(graph: AppGraph) {
  var isOn by remember(graph) { mutableStateOf(graph.saveNotice.warnBeforeSaving) }
  ToggleRow("Warn before saving copies", footnote = null, checked = isOn, tag = "settings.warnBeforeSaving") {
    isOn = it
    graph.saveNotice.warnBeforeSaving = it
  }
}

/**
 * No local state: the switch follows autoPreviewsFlow, so it flips only once the write below shows
 * up in that flow.
 */
@Composable
private fun AutoPreviewsRow(graph: AppGraph) {
  val isOn by graph.settings.autoPreviewsFlow.collectAsState()
  ToggleRow(
    title = "Show photo previews automatically",
    footnote =
      "When this is off, photos and voice notes aren't opened until you tap them. This reduces what a " +
        "harmful file could reach.",
    checked = isOn,
    tag = "settings.autoPreviews",
  ) {
    graph.settings.autoPreviews = it
  }
}

/**
 * The status maps to the row's value text, and IDLE shows none; the check is launched in
 * graph.appScope, so it keeps running after this screen closes, and the row stays disabled while
 * the status is CHECKING.
 */
@Composable
private fun CheckForUpdatesRow(graph: AppGraph) {
  val status by graph.updater.status.collectAsState()
  val value = when (status) {
    CheckStatus.IDLE -> null
    CheckStatus.CHECKING -> "Checking…"
    CheckStatus.UP_TO_DATE -> "Up to date"
    CheckStatus.FAILED -> "Couldn't check for updates right now"
  }
  SettingsRow(
    icon = Icons.Filled.SystemUpdate,
    title = "Check for updates",
    value = value,
    chevron = false,
    enabled = status != CheckStatus.CHECKING,
  ) { graph.appScope.launch { graph.updater.checkNow() } }
}

/**
 * Stores only the on or off choice; nothing is started or stopped from this row.
 */
@Composable
private fun AutoUpdateCheckRow(graph: AppGraph) {
  var isOn by remember(graph) { mutableStateOf(graph.settings.autoUpdateCheck) }
  ToggleRow(
    title = "Check for updates automatically",
    footnote =
      "Once a day, pelteTec asks updates.example whether a new version exists. The request carries no account or contact details.",
    checked = isOn,
    tag = "settings.autoUpdateCheck",
  ) {
    isOn = it
    graph.settings.autoUpdateCheck = it
  }
}

/** The installed version, read from the package. */
@Composable
private fun About() {
  // The package info is read through the composition's context.
  val context = LocalContext.current
  // Remembered per context, so the package manager is asked only once while the screen stays
  // composed.
  val label = remember(context) {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    SettingsCopy.versionLabel(info.versionName, info.longVersionCode)
  }
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(SettingsCopy.version, color = RC.colors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
    Text(label, color = RC.colors.textSecondary, fontSize = 15.sp)
  }
}

/**
 * Holds three pieces of state: confirming shows the confirm dialog, busy disables the row once a
 * reset has started, and failure holds the message returned by resetIdentityNow.
 */
@Composable
private fun ResetIdentityRow(graph: AppGraph, onReset: () -> Unit) {
  val scope = rememberCoroutineScope()
  var confirming by remember { mutableStateOf(false) }
  var busy by remember { mutableStateOf(false) }
  var failure by remember { mutableStateOf<String?>(null) }
  Text(
    "Reset Identity",
    color = RC.colors.danger, fontSize = 16.sp, fontWeight = FontWeight.Medium,
    textAlign = TextAlign.Center,
    modifier = Modifier.fillMaxWidth()
      .clickable(enabled = !busy, role = Role.Button) { confirming = true }
      .padding(vertical = RCSpace.md),
  )
  if (confirming) {
    AlertDialog(
      onDismissRequest = { confirming = false },
      title = { Text(SettingsCopy.resetTitle) },
      text = { Text(SettingsCopy.resetMessage) },
      confirmButton = {
        TextButton(onClick = {
          scope.launch {
            // busy is never cleared in this function, because both outcomes end in onReset.
            busy = true
            // The dialog is closed before the suspending call so it does not stay up while the
            // reset runs.
            confirming = false
            // A null result counts as success; any string is kept and shown by the failure dialog
            // below.
            failure = graph.resetIdentityNow()
            // Hand off only on success.
            if (failure == null) onReset()
          }
        }) { Text("Reset") }
      },
      dismissButton = { TextButton(onClick = { confirming = false }) { Text("Cancel") } },
    )
  }
  // Copied to a local val so the null check smart-casts; failure itself is a delegated var.
  val reported = failure
  if (reported != null) {
    // Dismissing and OK both clear the failure and still call onReset, so a partly finished reset
    // also leaves this screen.
    AlertDialog(
      onDismissRequest = { failure = null; onReset() },
      title = { Text("Reset didn't finish") },
      text = { Text(SettingsCopy.resetIncomplete(reported)) },
      confirmButton = { TextButton(onClick = { failure = null; onReset() }) { Text("OK") } },
    )
  }
}
