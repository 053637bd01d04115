/*
 * Draws the onboarding screens from the view model's state flows. The current step picks the
 * content, and any error appears beneath it. Step changes happen only through view model calls:
 * next, createIdentity, continueToRelay, and the host-run contact callback. The relay step takes
 * an invite three ways: a camera scan, the clipboard, or a typed address. Invites that are found
 * or held raise a confirm dialog drawn over every step. Once the step becomes DONE, nothing is
 * drawn and onDone is called.
 */
package net.peltetec.client.ui.onboarding

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.peltetec.client.ui.qr.CameraPermissionGate
import net.peltetec.client.ui.qr.QrScanner
import net.peltetec.client.ui.qr.rememberCameraPermission
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

@Composable
fun OnboardingFlow(
    vm: OnboardingViewModel,
    /** Supplied by the host; receives the callback that starts the contact flow. */
    contactStep: @Composable (onStart: () -> Unit) -> Unit,
    onDone: () -> Unit,
) {
    // Collecting these three flows as state means any emission recomposes the whole flow. That
    // covers the step state, the pending invite prompt and the invite error.
    val state by vm.state.collectAsState()
    val prompt by vm.invites.prompt.collectAsState()
    val inviteError by vm.invites.error.collectAsState()

    // LaunchedEffect keyed on Unit calls onDone once each time this branch enters composition. The
    // early return skips the Column, the dialog and the JOIN_RELAY effect below.
    if (state.step == OnboardingStep.DONE) {
        LaunchedEffect(Unit) { onDone() }
        return
    }

    // On arrival at JOIN_RELAY, offer any relay invite that is being held.
    LaunchedEffect(state.step) {
        // The key is the step, so this effect restarts on every step change but only acts on
        // arrival at JOIN_RELAY.
        if (state.step == OnboardingStep.JOIN_RELAY) vm.offerHeldInvite()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(RCSpace.xl),
        verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
    ) {
        // DONE has already returned above, so its branch here is an empty placeholder.
        when (state.step) {
            OnboardingStep.WELCOME -> {
                Spacer(Modifier.height(96.dp))
                Text(
                    "pelteTec",
                    color = RC.colors.textPrimary,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "End-to-end encrypted messaging",
                    color = RC.colors.textSecondary,
                )
                Spacer(Modifier.height(96.dp))
                Button(
                    onClick = { vm.next() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Get Started") }
            }

            OnboardingStep.CREATE_IDENTITY -> CreateIdentity(vm, state)

            OnboardingStep.JOIN_RELAY -> JoinRelay(vm, state.busy, inviteError)

            // The host draws this step and decides when to call the callback; completeOnboarding
            // runs in the view model's launch, not in this composition.
            OnboardingStep.ADD_CONTACT -> contactStep { vm.launch { completeOnboardingAction() } }

            OnboardingStep.DONE -> Unit
        }

        // This step-level error sits below whatever the current step drew. It is separate from the
        // invite error that JoinRelay shows.
        state.error?.let {
            Text(it, color = RC.colors.danger)
        }
    }

    // The dialog sits outside the Column, so a prompt shows whatever the step. The confirm
    // callback passes back the prompt it displayed, and confirmShownInvite runs inside vm.launch.
    prompt?.let {
        InviteConfirmDialog(
            prompt = it,
            onConfirm = { shown -> vm.launch { confirmShownInvite(shown) } },
            onCancel = { vm.cancelInvite() },
        )
    }
}

/**
 * Shows name entry until state.identityReady is true, then shows the finished identity with a
 * button to continue to the relay step.
 */
@Composable
private fun CreateIdentity(vm: OnboardingViewModel, state: OnboardingState) {
    // rememberSaveable keeps the typed name across configuration changes. The take(64) cut means
    // pasting 70 characters keeps only the first 64.
    var name by rememberSaveable { mutableStateOf("") }
    if (!state.identityReady) {
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Your name") },
            placeholder = { Text("Display name") },
            singleLine = true,
        )
        Text(
            "Your display name is visible to contacts.",
            color = RC.colors.textSecondary,
        )
        if (state.busy) {
            CircularProgressIndicator(color = RC.colors.accent)
            Text(
                "Creating your identity keys…",
                color = RC.colors.textSecondary,
            )
        }
        // The button is disabled while busy, so a second createIdentity cannot start mid-run. Its
        // label reads Try Again whenever state.error is non-null.
        Button(
            onClick = { vm.launch { createIdentity(name) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = name.isNotBlank() && !state.busy,
        ) { Text(if (state.error != null) "Try Again" else "Continue") }
    } else {
        Text(
            "Your identity is ready",
            color = RC.colors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The fingerprint row is skipped when the string is empty. The semantics label prefixes it
        // for screen readers.
        if (state.fingerprint.isNotEmpty()) {
            Text(
                state.fingerprint,
                color = RC.colors.textSecondary,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.semantics {
                    contentDescription = "Identity key ${state.fingerprint}"
                },
            )
        }
        Button(
            onClick = { vm.continueToRelay() },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Continue") }
    }
}

/**
 * Offers three exclusive ways to get an invite. A camera scan and the typed-address field depend
 * on the saved mode. Pasting from the clipboard is always available unless busy.
 */
@Composable
private fun JoinRelay(vm: OnboardingViewModel, busy: Boolean, inviteError: String?) {
    // The state holders are handed to the scan handlers below, which set them from coroutines.
    val modeState = rememberSaveable { JoinModeFactory() }
    var mode by modeState
    // Bumping this recreates [QrScanner] through key().
    val scanGenerationState = rememberSaveable { JoinGenerationFactory() }
    // Only the value is read here; ClearInviteErrorAction receives the state holder so it can bump
    // it.
    val scanGeneration by scanGenerationState
    val scanRefused = rememberSaveable { ScanRefusedFactory() }
    var scanCooledDown by scanRefused
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Text(
        "Connect",
        color = RC.colors.textPrimary,
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
    )

    // The scanner exists only in SCAN mode. It sits behind the camera permission gate, which gets
    // the request callback and whether permission was denied once.
    if (mode == JoinMode.SCAN) {
        val cam = rememberCameraPermission()
        CameraPermissionGate(
            hasPermission = cam.granted,
            onRequest = cam.request,
            deniedOnce = cam.deniedOnce,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(RCSpace.md)) {
                // Changing scanGeneration disposes the old QrScanner and builds a fresh one,
                // clearing any scanner-internal state.
                key(scanGeneration) {
                    QrScanner(
                        onCode = InviteCodeHandler(scope, vm, scanRefused, modeState),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(320.dp),
                    )
                }
                // Scan Again appears only while the cooldown flag is true.
                if (scanCooledDown) {
                    TextButton(
                        onClick = ClearInviteErrorAction(vm, scanRefused, scanGenerationState),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Scan Again") }
                }
            }
        }
    }

    if (busy) {
        CircularProgressIndicator(color = RC.colors.accent)
    }

    // Pressing this while already in SCAN mode does nothing. Otherwise it clears the invite error,
    // resets the cooldown and switches the mode, which also hides the manual field.
    Button(
        onClick = {
            if (mode != JoinMode.SCAN) {
                vm.invites.clearError()
                scanCooledDown = false
                mode = JoinMode.SCAN
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text("Connect to a Relay") }

    OutlinedButton(
        onClick = {
            when (val clip = readClipboard(context)) {
                Clip.Empty -> vm.emptyClipboard()
                Clip.TooLarge ->
                    vm.invites.showError(
                        "That isn't a relay invite. Ask the relay's operator for a new one.",
                    )
                is Clip.Text -> vm.launch { offerClipInvite(clip) }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) { Text("Paste Invite") }

    inviteError?.let {
        Text(it, color = RC.colors.danger)
    }

    // The whole urlState holder is passed to enterUrlManuallyAction so the action can read or
    // change the field. Input is capped at 2048 characters.
    if (mode == JoinMode.MANUAL) {
        val urlState = remember { mutableStateOf("") }
        var url by urlState
        OutlinedTextField(
            value = url,
            onValueChange = { url = it.take(2048) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Enter Address Manually") },
            placeholder = { Text("Invite, or https://relay.example") },
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Uri,
            ),
            singleLine = true,
        )
        Button(
            onClick = { vm.launch { enterUrlManuallyAction(urlState) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = url.isNotBlank() && !busy,
        ) { Text("Add Relay") }
    } else {
        // Outside MANUAL mode, a text link switches to manual entry, which replaces any scanner.
        TextButton(
            onClick = { mode = JoinMode.MANUAL },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Enter an Address Manually") }
    }
}

/** Reads the primary clip, if any, refusing text longer than 16384 characters. */
fun readClipboard(context: Context): Clip {
    // A missing clipboard service yields null, which falls through to Empty.
    val cm = context.getSystemService(ClipboardManager::class.java)
    val clip = cm?.primaryClip ?: return Clip.Empty
    // Only the first clip item is examined.
    if (clip.itemCount == 0) return Clip.Empty
    // coerceToText also turns non-text items, such as URIs, into text. A null result counts as
    // Empty.
    val chars = clip.getItemAt(0).coerceToText(context) ?: return Clip.Empty
    // The length is checked on the CharSequence before building a String. A 16384-character clip
    // passes, while 16385 returns TooLarge.
    if (chars.length > 16384) return Clip.TooLarge
    val text = chars.toString()
    // Whitespace-only text counts as Empty, so it reaches emptyClipboard rather than submission.
    return if (text.isBlank()) Clip.Empty else Clip.Text(text)
}
