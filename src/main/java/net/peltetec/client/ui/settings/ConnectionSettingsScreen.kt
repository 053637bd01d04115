/*
 * Lets the user pick, check and share the relay server the app connects to.
 * ConnectionSettingsScreen keeps its state in local holders and reads one RelayView snapshot
 * through readRelay, off the main thread, whenever a refresh counter or the connection flows
 * change; every relay-dependent row renders from that snapshot. The action objects and the
 * reconnect helper are handed those same holders and write to them directly, so the busy flag,
 * error text, manual field and refresh counter are shared between the composable and its actions.
 * ScanRelayPinDialog fills the same identity draft that typing does, and ShareRelayInviteScreen
 * loads the invite link in the background and offers it as a code and a share sheet.
 */
package net.peltetec.client.ui.settings

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.model.SettingsCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.RelayHost
import net.peltetec.client.service.RelayInviteLinks
import net.peltetec.client.service.RelayPinStore
import net.peltetec.client.ui.onboarding.Clip
import net.peltetec.client.ui.onboarding.readClipboard
import net.peltetec.client.ui.qr.CameraPermissionGate
import net.peltetec.client.ui.qr.CardCode
import net.peltetec.client.ui.qr.QrCameraPreview
import net.peltetec.client.ui.qr.QrScanner
import net.peltetec.client.ui.qr.rememberCameraPermission
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

/** Reads everything the screen renders about the relay, off the main thread. */
private suspend fun readRelay(graph: AppGraph): RelayView = withContext(Dispatchers.IO) {
    // A missing URL reads as an empty string, so RelayView.url is never null.
    val url = graph.settings.serverUrl.orEmpty()
    // originOf can return null; then saved stays null, hasOrigin is false, and the host row hides
    // whenever RelayHost.display returns null for it.
    val origin = graph.pins.originOf(url)
    // Only whether an invite link can be built is kept here, as canShare; the link string itself
    // is dropped.
    RelayView(
        url = url,
        host = RelayHost.display(origin),
        saved = origin?.let { graph.pins.saved(it) },
        canShare = RelayInviteLinks.link(url, graph.pins, RelayInviteFormatter(graph)) != null,
        needsIdentity = RelayInviteLinks.needsConfirmedIdentity(url, graph.pins),
        hasOrigin = origin != null,
    )
}

/**
 * Draws the relay settings as one scrolling column under a fixed header, with up to three dialogs
 * drawn outside it, each driven by its own state holder.
 */
@Composable
fun ConnectionSettingsScreen(
    graph: AppGraph,
    onBack: () -> Unit,
    onOpenShareRelayInvite: () -> Unit,
) {
    // The scope is tied to this composition, so coroutines launched by the actions are cancelled
    // once the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Besides being shown, a change in the connection problem also reruns the relay read below.
    val problem by graph.connection.problem.collectAsState()
    // The switch error is never shown directly; it only keys the relay read.
    val switchError by graph.relaySwitchError.collectAsState()
    // This one error drives both the red text under the invite buttons and the Try again button in
    // the scanner.
    val mainInviteError by graph.mainInvites.error.collectAsState()
    // Read only as a key: a relay switched by invite changes no error, only the connection.
    val connectionState by graph.connection.state.collectAsState()

    // Everything shown about the relay comes from one read, redone when the connection changes.
    // The save and reconnect actions below are handed these state holders and set them themselves.
    val refreshState = remember { mutableIntStateOf(0) }
    // Reading the counter through a delegate gives the effect below a plain Int key; any increment
    // by an action reruns the read.
    val refresh by refreshState
    // A plain remember, so after activity recreation relay is null again until the read finishes.
    val relay = remember { mutableStateOf<RelayView?>(null) }
    // Reruns when refresh is bumped after a save, or when the relay switch error, connection
    // problem or connection state changes. Until the first read finishes, relay is null, so every
    // row that depends on it stays hidden.
    LaunchedEffect(refresh, switchError, problem, connectionState) { relay.value = readRelay(graph) }

    // Whether the manual URL field is open.
    val manualEntryState = rememberSaveable { mutableStateOf<Boolean>(false) }
    // Unlike the other flags, this one is saveable, so an opened manual field stays open across
    // recreation.
    var showManualEntry by manualEntryState

    // Filled once from settings; later changes to the saved URL do not overwrite text the user has
    // typed.
    val serverUrl = remember { mutableStateOf(graph.settings.serverUrl.orEmpty()) }
    // The URL is checked as it changes, off the main thread.
    val urlRefusal = remember { mutableStateOf<String?>(null) }
    // Starts false, so Save & Reconnect stays disabled until the first check of the URL has run.
    val urlUsable = remember { mutableStateOf(false) }
    // Keyed on the text, so every edit cancels the running check and starts a new one; only the
    // check for the latest text can finish.
    LaunchedEffect(serverUrl.value) {
        withContext(Dispatchers.IO) {
            // The URL holder and both result holders are handed over, so the check writes its
            // refusal and usability straight into the state this screen reads.
            RefreshUrlFields(graph, serverUrl, urlRefusal, urlUsable)
        }
    }

    // True while the reconnect confirmation dialog is open.
    val confirmingReconnectState = remember { mutableStateOf<Boolean>(false) }
    var confirmingReconnect by confirmingReconnectState
    // Set while a save or reconnect is running; nearly every button checks it to stay disabled
    // meanwhile.
    val reconnectBusyState = remember { mutableStateOf<Boolean>(false) }
    val reconnectBusy by reconnectBusyState

    // Error from a failed save or reconnect, shown in the manual section ahead of the live URL
    // check.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    val errorMessage by errorMessageState

    // Scanning an invite to a relay.
    val scanningInviteState = remember { mutableStateOf<Boolean>(false) }
    var scanningInvite by scanningInviteState
    // Used as a key around the invite scanner; any increment disposes the scanner and builds a new
    // one.
    var cameraGeneration by remember { mutableIntStateOf(0) }

    // Relay pin, entered by hand. `rememberSaveable` so a half-typed pin survives
    // backgrounding; the scanner fills this same field.
    val pinDraftState = rememberSaveable { mutableStateOf<String>("") }
    var pinDraft by pinDraftState
    val pinErrorState = remember { mutableStateOf<String?>(null) }
    var pinError by pinErrorState
    // Keyed on graph, so the switch state is read again from the pin store only if a different
    // graph is passed in.
    val strictState = remember(graph) { mutableStateOf<Boolean>(graph.pins.strict) }
    val strict by strictState
    // Plain remember: an open identity scanner does not reopen after recreation.
    var scanningPin by remember { mutableStateOf<Boolean>(false) }
    // Holds the pin waiting for confirmation; non-null opens the confirm dialog drawn at the end
    // of this function.
    val confirmingPinState = remember { mutableStateOf<String?>(null) }
    var confirmingPin by confirmingPinState

    // The header row stays fixed while only the column below it scrolls.
    Column(Modifier.fillMaxSize().background(RC.colors.surface).systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = RCSpace.xs, vertical = RCSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = RC.colors.textPrimary)
            }
            // The heading role lets screen readers jump straight to the title.
            Text(
                "Server Settings",
                Modifier.semantics { heading(); contentDescription = "Server Settings" },
                color = RC.colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = RCSpace.lg, bottom = RCSpace.xl),
            verticalArrangement = Arrangement.spacedBy(RCSpace.xl),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(RCSpace.sm)) {
                // The relay in use, when it has a host to show.
                relay.value?.host?.let { host ->
                    SettingsGroup("Relay") {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
                        ) {
                            Icon(
                                Icons.Filled.Dns,
                                contentDescription = null,
                                Modifier.size(20.dp),
                                tint = RC.colors.accent,
                            )
                            Text(
                                host,
                                color = RC.colors.textPrimary,
                                fontSize = 16.sp,
                            )
                        }
                    }
                }

                // Joining a relay from an invite, by scanning or pasting it.
                Column(Modifier.padding(horizontal = RCSpace.lg), verticalArrangement = Arrangement.spacedBy(RCSpace.sm)) {
                    // The scanner appears only after Scan invite is pressed; its handler receives
                    // the scanning flag holder along with the scope and graph.
                    if (scanningInvite) {
                        val camera = rememberCameraPermission()
                        // The scanner is composed only once camera permission is granted;
                        // otherwise the gate shows its own content.
                        CameraPermissionGate(camera.granted, camera.request, camera.deniedOnce) {
                            key(cameraGeneration) {
                                QrScanner(
                                    InviteCodeHandler(scope, graph, scanningInviteState),
                                    Modifier.fillMaxWidth().height(320.dp),
                                )
                            }
                            // Try again clears the invite error and advances the generation, so a
                            // fresh scanner replaces the one that produced the error.
                            if (mainInviteError != null) {
                                TextButton(
                                    onClick = {
                                        graph.mainInvites.clearError()
                                        cameraGeneration += 1
                                    },
                                    Modifier.fillMaxWidth(),
                                ) { Text("Try again") }
                            }
                        }
                    }

                    // The stale invite error is cleared first, so an old message does not sit over
                    // a new scan.
                    Button(
                        onClick = {
                            graph.mainInvites.clearError()
                            // Advancing the generation restarts the scanner even when it is
                            // already shown.
                            scanningInvite = true
                            cameraGeneration += 1
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !reconnectBusy,
                        colors = ButtonDefaults.buttonColors(containerColor = RC.colors.accent, contentColor = RC.colors.textOnAccent),
                    ) { Text("Scan invite") }

                    // The clipboard is read at tap time; empty and oversized clips only set an
                    // invite error, and only text is handed on, in a coroutine.
                    OutlinedButton(
                        onClick = {
                            when (val clip = readClipboard(context)) {
                                Clip.Empty -> graph.mainInvites.showError("There's no invite to paste. Copy the invite link first.")
                                Clip.TooLarge -> graph.mainInvites.showError("That isn't a relay invite. Ask the relay's operator for a new one.")
                                is Clip.Text -> scope.launch { OfferClipText(graph, clip) }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !reconnectBusy,
                    ) { Text("Paste invite") }

                    // Shown for failures from both scanning and pasting, since both report through
                    // graph.mainInvites.
                    mainInviteError?.let {
                        Text(
                            it,
                            color = RC.colors.danger,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Both conditions must hold: a relay that can share but has no host to display,
                // for example, shows no invite row.
                relay.value
                    ?.takeIf { it.canShare && it.host != null }
                    ?.let {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 44.dp).clickable { onOpenShareRelayInvite() }.padding(horizontal = RCSpace.lg),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Invite someone to this relay", Modifier.weight(1f), color = RC.colors.accent, fontSize = 16.sp)
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = RC.colors.textTertiary)
                        }
                    }

                // Shown on its own, whether or not the invite row above is shown.
                relay.value
                    ?.takeIf { it.needsIdentity }
                    ?.let {
                        Text(
                            "You can share an invite once you've confirmed this server's identity below.",
                            Modifier.padding(horizontal = RCSpace.xxl),
                            color = RC.colors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }

                // Shown only while the manual field is closed.
                if (!showManualEntry) {
                    // This button only opens the manual field; closing it is left to the actions
                    // that are handed manualEntryState.
                    TextButton(onClick = { showManualEntry = true }, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                        Text("Enter server details manually")
                    }
                }
            }

            if (showManualEntry) {
                Column(verticalArrangement = Arrangement.spacedBy(RCSpace.sm)) {
                    SettingsGroup("WebSocket server") {
                        OutlinedTextField(
                            serverUrl.value,
                            { serverUrl.value = it },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
                            textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                            label = { Text("Server URL") },
                            placeholder = { Text("wss://relay.example") },
                        )
                    }

                    Column(Modifier.padding(horizontal = RCSpace.xxl), verticalArrangement = Arrangement.spacedBy(RCSpace.xs)) {
                        // A failed save is shown in place of the live URL check.
                        val nowRefusal = errorMessage ?: urlRefusal.value
                        if (nowRefusal != null) {
                            Text(
                                nowRefusal,
                                color = RC.colors.danger,
                                fontSize = 12.sp,
                            )
                        }
                        // Help text under the URL field; it is shown whether or not there is an
                        // error.
                        Text(SettingsCopy.urlHelp(true), color = RC.colors.textSecondary, fontSize = 12.sp)
                    }

                    // Pressing this only opens the confirmation dialog; the reconnect itself runs
                    // from that dialog's confirm button.
                    Button(
                        onClick = { confirmingReconnect = true },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg),
                        enabled = urlUsable.value && !reconnectBusy,
                        shape = RoundedCornerShape(RCRadius.card),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = RC.colors.accent,
                            contentColor = RC.colors.textOnAccent,
                        ),
                    ) {
                        // While busy, a spinner replaces the label; the button is disabled during
                        // that time too.
                        if (reconnectBusy) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = RC.colors.textOnAccent, strokeWidth = 2.dp)
                        } else {
                            Text("Save & Reconnect", fontSize = 16.sp)
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(RCSpace.sm)) {
                SettingsGroup("Server identity") {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = RCSpace.lg, vertical = RCSpace.md),
                        verticalArrangement = Arrangement.spacedBy(RCSpace.sm),
                    ) {
                        // What is saved for this relay, as last read from storage.
                        relay.value?.saved?.let { saved ->
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(RCSpace.md),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Icon(
                                    Icons.Filled.Dns,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = RC.colors.accent,
                                )
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    SelectionContainer {
                                        // Selectable so the saved pin can be copied for
                                        // comparison.
                                        Text(saved.pin)
                                    }
                                    Text(
                                        RelayPinStore.sourceLabel(saved.source),
                                        color = RC.colors.textSecondary,
                                        fontSize = 12.sp,
                                    )
                                }
                            }

                            // The confirm button is offered only when the saved entry is not
                            // rootedInEntry; pressing it opens the confirm dialog for that pin.
                            if (!saved.rootedInEntry) {
                                TextButton(
                                    onClick = { confirmingPin = saved.pin },
                                    enabled = !reconnectBusy,
                                    modifier = Modifier.heightIn(min = 44.dp),
                                ) { Text("Confirm identity") }
                            }
                        }

                        OutlinedTextField(
                            pinDraft,
                            {
                                pinDraft = it
                                // Any edit clears the previous pin error, so a stale error does
                                // not sit next to new text.
                                pinError = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii),
                            textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                            label = { Text("Identity") },
                            placeholder = { Text("Server identity") },
                        )

                        // Opens the scan dialog drawn at the end of this function; a scanned value
                        // replaces the draft.
                        TextButton(onClick = { scanningPin = true }, enabled = !reconnectBusy) { Text("Scan identity") }

                        // Saving needs an entered identity and a relay origin to pin it against.
                        val entryLocked = pinDraft.isEmpty() || reconnectBusy || relay.value?.hasOrigin != true
                        // The action is rebuilt on each recomposition but only captures holders,
                        // so it always acts on the current draft and flags.
                        TextButton(
                            onClick = SaveIdentityAction(
                                scope, graph, pinDraftState, pinErrorState, reconnectBusyState,
                                errorMessageState, onBack, refreshState, manualEntryState,
                            ),
                            enabled = !entryLocked,
                        ) { Text("Save identity") }

                        // Local state is updated first so the Switch redraws at once, then the same
                        // value is persisted to the pin store.
                        Row(
                            Modifier.fillMaxWidth().clickable(onClick = ToggleStrictAction(graph, strictState)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Require a saved server identity", Modifier.weight(1f), color = RC.colors.textPrimary, fontSize = 16.sp)
                            // onCheckedChange is null, so tapping the switch does not toggle it
                            // separately from the row.
                            Switch(
                                strict,
                                onCheckedChange = null,
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = RC.colors.textOnAccent,
                                    checkedTrackColor = RC.colors.accent,
                                ),
                            )
                        }
                    }
                }

                Column(Modifier.padding(horizontal = RCSpace.xxl), verticalArrangement = Arrangement.spacedBy(RCSpace.xs)) {
                    // Errors from the identity field, from typing or saving, shown under the
                    // identity group.
                    pinError?.let {
                        Text(
                            it,
                            color = RC.colors.danger,
                            fontSize = 12.sp,
                        )
                    }

                    // A polite live region with merged descendants lets screen readers announce
                    // title and body together when a connection problem appears.
                    problem?.let {
                        Column(
                            Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                it.title,
                                color = RC.colors.danger,
                                fontSize = 16.sp,
                            )
                            // The body is skipped when it repeats the title, so the same text is
                            // not shown twice.
                            if (it.body != it.title) {
                                Text(
                                    it.body,
                                    color = RC.colors.danger,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }

                    Text(
                        "When on, pelteTec won't connect to a server whose identity you haven't entered.",
                        color = RC.colors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }

    // ReconnectAction is given the state holders, so it can close this dialog, toggle busy, report
    // errors and reopen or close the manual field.
    if (confirmingReconnect) {
        // Dismissing or cancelling only closes the dialog; the URL text and errors are left as
        // they are.
        AlertDialog(
            onDismissRequest = { confirmingReconnect = false },
            confirmButton = {
                TextButton(
                    onClick = ReconnectAction(
                        confirmingReconnectState, serverUrl, scope, reconnectBusyState, errorMessageState,
                        graph, onBack, refreshState, manualEntryState,
                    ),
                ) {
                    Text("Reconnect")
                }
            },
            dismissButton = { TextButton(onClick = { confirmingReconnect = false }) { Text("Cancel") } },
            title = { Text("Reconnect to this server?") },
            text = { Text(SettingsCopy.reconnectMessage(serverUrl.value)) },
        )
    }
    // The pin is captured when the dialog opens, so later edits to the draft do not change what
    // gets confirmed.
    confirmingPin?.let { fingerprint ->
        AlertDialog(
            onDismissRequest = { confirmingPin = null },
            confirmButton = {
                TextButton(
                    onClick = ConfirmSaveAction(
                        scope, confirmingPinState, graph, fingerprint,
                        refreshState, reconnectBusyState, errorMessageState, onBack,
                        manualEntryState,
                    ),
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { confirmingPin = null }) { Text("Cancel") } },
            title = { Text("Confirm server identity") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(RCSpace.md)) {
                    // The user is asked to compare the pin by eye, since the app has no other way
                    // to confirm it here.
                    Text("Check that this matches the server identity your relay's operator gave you, character for character. Only confirm if it matches.")
                    // Selectable so the pin can be copied for comparison.
                    SelectionContainer { Text(fingerprint) }
                }
            },
        )
    }

    // Scanning produces the same bare string the type-in field does — just an alternative
    // way to fill it, not a different path through it.
    if (scanningPin) {
        // A scanned value replaces the draft, clears any pin error and closes the dialog; Close
        // just closes it.
        ScanRelayPinDialog(
            { value ->
                pinDraft = value
                pinError = null
                scanningPin = false
            },
            { scanningPin = false },
        )
    }
}

// Switches to the given relay; on failure shows the error and opens manual entry,
// on success a restart also leaves the screen.
fun reconnect(
    scope: CoroutineScope,
    reconnecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    graph: AppGraph,
    onBack: () -> Unit,
    refresh: MutableIntState,
    manualEntry: MutableState<Boolean>,
    url: String,
    restart: Boolean,
) {
    // Busy is set and the old error is cleared before the coroutine starts, so buttons disable on
    // the same frame as the tap.
    reconnecting.value = true
    errorMessage.value = null
    // Runs in the caller's scope, so leaving the screen cancels a switch still in progress.
    scope.launch {
        // switchRelayNow returns an error message, or null on success.
        val error = try {
            graph.switchRelayNow(url)
        } finally {
            // Busy is reset even if the switch throws; the exception then carries on past this
            // block, so refresh and the lines after it are skipped.
            reconnecting.value = false
        }
        // Bumped after every completed switch, success or error, so the screen rereads the relay
        // it is now on.
        refresh.intValue++
        if (error != null) {
            errorMessage.value = error
            // A failed switch opens the manual field so its error, shown there, is visible.
            manualEntry.value = true
        } else if (restart) {
            // On success without restart, the screen stays open and shows the refreshed relay.
            onBack()
        }
    }
}

/**
 * Shows a camera preview in a dialog and hands the first scanned text that parses as a relay pin
 * to onEntry; other scans show an error and restart the camera.
 */
@Composable
private fun ScanRelayPinDialog(onEntry: (String) -> Unit, onDismiss: () -> Unit) {
    // Holds the error for a scan that did not parse; while it is set, more bad scans are ignored.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Key for the preview; each increment disposes the camera preview and starts a new one.
    var generation by remember { mutableIntStateOf(0) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().background(RC.colors.surface, RoundedCornerShape(RCRadius.card)).padding(RCSpace.lg),
            verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
        ) {
            Text(
                text = "Scan server identity",
                modifier = Modifier.semantics { heading() },
                color = RC.colors.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            val camera = rememberCameraPermission()
            CameraPermissionGate(camera.granted, camera.request, camera.deniedOnce) {
                // A new generation disposes this preview and starts a fresh one.
                key(generation) {
                    // Called with the raw text of each code the preview reads.
                    QrCameraPreview(modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(RCRadius.card)).semantics { contentDescription = "Camera scan of the server identity QR code" }) { raw ->
                        // Relay pins are `rk:1:` codes; the trimmed text is passed on, as typed
                        // entries are.
                        val pin = raw.trim().takeIf { RelayPinStore.parseEntry(it) != null }
                        // A valid pin always goes to onEntry, even while an error is shown; a bad
                        // one only sets the error and restarts the camera if no error is set yet.
                        if (pin != null) onEntry(pin) else if (errorText == null) {
                            errorText = "That isn't a server identity. It starts with rk:1: and has 52 more letters and digits."
                            generation++
                        }
                    }
                }
            }
            val error = errorText
            if (error != null) {
                Text(text = error, color = RC.colors.danger, fontSize = 12.sp)
                // Clears the error and restarts the camera, so the next bad scan can report again.
                TextButton(
                    onClick = {
                        errorText = null
                        generation++
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                ) { Text("Scan again") }
            }
            // Closes through onDismiss, as the dialog's own dismiss does.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close") }
        }
    }
}

/**
 * Share-my-relay-invite QR. Fetches the link in
 * the background on open, renders it as a [CardCode], then offers
 * ACTION_SEND to share the link text. Shows the relay host if available.
 */
@Composable
fun ShareRelayInviteScreen(graph: AppGraph, onBack: () -> Unit) {
    // Needed to start the share chooser from the button.
    val context = LocalContext.current
    // Both link and host stay null until loading fills them; the body waits on the link alone.
    val link = remember { mutableStateOf<String?>(null) }
    val host = remember { mutableStateOf<String?>(null) }
    // Keyed on graph, so loading runs once when the screen opens and again only for a different
    // graph.
    LaunchedEffect(graph) {
        withContext(Dispatchers.IO) {
            // The holders are handed over, so loadRelayInvite writes the host and link into this
            // screen's state itself.
            loadRelayInvite(graph, host, link)
        }
    }
    Column(Modifier.fillMaxSize().background(RC.colors.surface).systemBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = RCSpace.xs, vertical = RCSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = RC.colors.textPrimary)
            }
            Text(
                "Invite someone to this relay",
                modifier = Modifier.semantics { heading() },
                color = RC.colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        val shareLink = link.value
        // Nothing below the header until the invite link has been loaded.
        if (shareLink != null) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(RCSpace.lg),
                verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The host line is optional; the code and share button show without it.
                host.value?.let { Text(it, color = RC.colors.textPrimary, fontSize = 16.sp) }
                // Draws the link as a scannable code with its label.
                CardCode(shareLink, SettingsCopy.inviteCodeLabel)
                Text(
                    "Anyone with this invite can reach your relay. They can't read messages.",
                    color = RC.colors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center,
                )
                // Sends the link as plain text through the system chooser, so any app that accepts
                // text can share it.
                Button(
                    onClick = {
                        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, shareLink)
                        context.startActivity(Intent.createChooser(intent, "Share invite"))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(RCRadius.field),
                    colors = ButtonDefaults.buttonColors(containerColor = RC.colors.accent, contentColor = RC.colors.textOnAccent),
                ) { Text("Share the invite", fontSize = 16.sp) }
            }
        }
    }
}
