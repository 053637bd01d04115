package net.peltetec.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import net.peltetec.client.model.SettingsCopy
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.LaunchDecision
import net.peltetec.client.service.LaunchRoute
import net.peltetec.client.ui.onboarding.OnboardingFlow
import net.peltetec.client.ui.onboarding.OnboardingViewModel
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * Decides what the app shows from the launch route the install reports for this device.
 *
 * Onboarding only runs for [LaunchRoute.ONBOARDING]; the main routes land on the main screen and
 * the key problem routes get their own screen.
 */
@Composable
fun AppRoot(graph: AppGraph, onReset: () -> Unit) {
    // null until the launch route is known; nothing is shown meanwhile.
    val decisionState = remember { mutableStateOf<LaunchDecision?>(null) }
    var decision by decisionState
    // Keyed on graph, so the route is asked for once per graph instance. Recomposition alone never
    // repeats the call.
    LaunchedEffect(graph) { decision = graph.launchDecision() }

    val error by graph.inbox.error.collectAsState()

    Surface(modifier = Modifier.fillMaxSize(), color = RC.colors.surface) {
        // Read once into a local so the same decision is matched on and handed to the onboarding
        // start within this composition.
        val current = decision
        when (current?.route) {
            LaunchRoute.ONBOARDING -> {
                val model: OnboardingViewModel = viewModel(factory = graph.onboardingFactory)
                val pending by graph.inbox.pending.collectAsState()
                val onboardingState by model.state.collectAsState()
                val exchange = remember(graph) { AppRootQrExchange(graph) }
                LaunchedEffect(model, pending, onboardingState.step) {
                    // Starts the model once, then takes the pending invite at run time instead of
                    // using the collected value. Because the effect is keyed on the step too, an
                    // invite that arrived earlier is offered again each time the onboarding step
                    // changes, until the model stops taking links. current is non-null here, since
                    // this branch only matches a decided ONBOARDING route.
                    AppRootOnboardingStart(model, current, graph)()
                }
                // Finishing keeps the rest of the decision and changes only the route to MAIN.
                // launchDecision is not asked again.
                OnboardingFlow(
                    vm = model,
                    contactStep = { onStart -> exchange(onStart) },
                    onDone = { decision = decision?.copy(route = LaunchRoute.MAIN) },
                )
            }

            LaunchRoute.MAIN -> MainWithWipeCover(graph = graph, onReset = onReset)

            LaunchRoute.ROTATION_OWED -> {
                // The main screen stays usable underneath; this notice can be dismissed.
                MainWithWipeCover(graph = graph, onReset = onReset)
                // Saveable, so a dismissed notice stays dismissed across configuration changes. A
                // fresh composition of this branch shows it again.
                var shown by rememberSaveable { mutableStateOf(true) }
                if (shown) {
                    AlertDialog(
                        onDismissRequest = { shown = false },
                        confirmButton = {
                            TextButton(onClick = { shown = false }) { Text("OK, got it") }
                        },
                        title = { Text("Re-rotating your keys") },
                        text = {
                            Text(
                                "pelteTec is telling your contacts about your new device identity " +
                                    "in the background. Messages still work in the meantime - no " +
                                    "one loses access to your inbox at any point."
                            )
                        },
                    )
                }
            }

            LaunchRoute.MISSING_KEYS ->
                KeysProblemScreen(
                    graph = graph,
                    title = "This phone doesn't have your keys",
                    body =
                        "Your contacts and settings came back, but your identity keys never leave " +
                            "the phone they were made on, so pelteTec can't connect as you here. Reset " +
                            "Identity to start over on this phone with new keys. Your contacts will " +
                            "see a request from a new identity.",
                    resetMessage =
                        "This deletes the contacts and messages on this device and makes new keys. " +
                            "This cannot be undone.",
                    onReset = onReset,
                )

            LaunchRoute.KEYS_UNAVAILABLE ->
                KeysProblemScreen(
                    graph = graph,
                    title = null,
                    body =
                        "pelteTec couldn't read your identity just now, so it won't connect. Unlock " +
                            "your phone and restart the app to try again.",
                    resetMessage =
                        "This deletes your identity, all contacts and all messages on this device. " +
                            "This cannot be undone.",
                    onReset = onReset,
                    hint =
                        if (current?.unreadableRepeatedly == true) {
                            "This has happened several times. Restarting your phone can help. " +
                                "Your identity is still on this phone."
                        } else {
                            null
                        },
                    // A fresh decision replaces this whole screen once the keys are readable again.
                    onRetry = { AppRootRetryLaunch(graph, decisionState)() },
                )

            null -> { /* deciding */ }
        }
    }

    // Drawn after the Surface, so inbox errors appear over any route, including while the route is
    // still undecided.
    error?.let {
        AlertDialog(
            onDismissRequest = graph.inbox::clearError,
            confirmButton = { TextButton(onClick = graph.inbox::clearError) { Text("OK") } },
            title = { Text("Couldn't finish that") },
            text = { Text(it) },
        )
    }
}

/**
 * The normal app, with a cover drawn over it while an identity reset is wiping data.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MainWithWipeCover(graph: net.peltetec.client.service.AppGraph, onReset: () -> Unit) {
    val wiping by graph.wiping.collectAsState()
    Box(modifier = Modifier.fillMaxSize()) {
        // The main screen stays composed under the cover, so its state survives until the wipe
        // finishes.
        MainScreen(graph = graph, onReset = onReset)
        // Never offered while wiping.
        if (!wiping) UpdateAvailableDialog(graph.updater)
        if (wiping) {
            // No input reaches what is underneath.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(RC.colors.surface)
                    .pointerInput(Unit) {
                        awaitPointerEventScope {
                            // This loop never exits by itself. It stops only when the cover leaves
                            // composition after wiping turns false, which cancels the pointer
                            // coroutine. Until then every event is consumed.
                            while (true) {
                                val event = awaitPointerEvent()
                                event.changes.forEach { it.consume() }
                            }
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.semantics { invisibleToUser() },
                    color = RC.colors.accent,
                )
            }
        }
    }
}

/**
 * The screen for a device whose identity keys are missing ([LaunchRoute.MISSING_KEYS]) or can't
 * be read right now ([LaunchRoute.KEYS_UNAVAILABLE]), offering an optional retry and a reset.
 */
@Composable
private fun KeysProblemScreen(
    graph: AppGraph,
    title: String?,
    body: String,
    resetMessage: String,
    onReset: () -> Unit,
    hint: String? = null,
    onRetry: (suspend () -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val confirmingState = remember { mutableStateOf(false) }
    var confirming by confirmingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // This is local to this screen and separate from the inbox error shown by AppRoot.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error: String? by errorState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(RCSpace.xl),
        verticalArrangement = Arrangement.spacedBy(RCSpace.lg),
    ) {
        // The two weighted spacers share the free height equally. The text sits mid-screen and the
        // buttons sit at the bottom.
        Spacer(Modifier.weight(1f))
        title?.let {
            Text(it, color = RC.colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
        Text(body, color = RC.colors.textSecondary)
        hint?.let { Text(it, color = RC.colors.textSecondary) }
        Spacer(Modifier.weight(1f))

        // The retry button only exists when a retry action is passed; MISSING_KEYS has none.
        onRetry?.let {
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // The finally re-enables the buttons even when the retry throws. If the
                        // new decision changes the route, this screen leaves composition and its
                        // scope is cancelled.
                        try {
                            it()
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = RC.colors.accent, contentColor = RC.colors.textOnAccent),
            ) { Text("Try again") }
        }

        // Disabled while a retry or a reset is running, so a reset can't start on top of either.
        Button(
            onClick = { confirming = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = RC.colors.danger, contentColor = RC.colors.textOnAccent),
        ) { Text("Reset Identity") }
    }

    // confirming is cleared before the reset starts, so the dialog closes at once and busy alone
    // blocks further taps.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Reset Identity?") },
            text = { Text(resetMessage) },
            confirmButton = {
                // Both buttons stay disabled until the reset returns. A failed wipe step
                // re-enables them and shows the error dialog instead of handing off to onReset.
                TextButton(
                    onClick = AppRootResetAction(scope, confirmingState, busyState, graph, onReset, errorState),
                ) { Text("Reset Identity") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Cancel") } },
        )
    }

    error?.let { message ->
        // Dismissing still continues as after a reset.
        AlertDialog(
            onDismissRequest = {
                error = null
                onReset()
            },
            confirmButton = {
                TextButton(onClick = {
                    error = null
                    onReset()
                }) { Text("OK") }
            },
            title = { Text("Reset incomplete") },
            text = { Text(SettingsCopy.resetIncomplete(message)) },
        )
    }
}
