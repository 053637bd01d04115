/*
 * Gates call actions behind microphone permission and video actions behind camera permission,
 * always showing an explanation dialog before the system prompt. A requested action is parked in
 * composable state until the matching launcher reports a result. The microphone path runs the
 * action only if permission is granted. The camera path always hands the action a granted flag.
 * After a microphone-gated action runs, afterAction may raise a dialog pointing to full-screen
 * settings and records in settings that it asked.
 */
package net.peltetec.client.ui.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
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
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import net.peltetec.client.service.AppGraph
import net.peltetec.client.service.call.FullScreenAccess

/** The permission dialog state machine, wrapped into a [CallGate]. */
@Composable
fun rememberCallGate(graph: AppGraph): CallGate {
    val context = LocalContext.current
    // Holds the microphone-gated action between the explanation and the permission result; every
    // exit path clears it so the action cannot run twice.
    var afterGrant by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Pending camera action, later called with true or false instead of being silently dropped.
    var afterCamera by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    var showExplain by remember { mutableStateOf(false) }
    var showCameraExplain by remember { mutableStateOf(false) }
    var showDenied by remember { mutableStateOf(false) }
    var showCameraDenied by remember { mutableStateOf(false) }
    var showFullScreen by remember { mutableStateOf(false) }

    // The pending action is read and cleared before it runs, so if the action parks a new request,
    // that request survives. On denial the action is discarded and only the denied dialog appears.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val proceed = afterGrant
        afterGrant = null
        if (granted) {
            proceed?.invoke()
            // The full-screen offer follows only a granted, executed action, never a denial.
            afterAction(context, graph) { showFullScreen = it }
        } else {
            showDenied = true
        }
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val proceed = afterCamera
        afterCamera = null
        // The caller learns the outcome in both cases; a denial additionally raises the
        // camera-denied dialog.
        proceed?.invoke(granted)
        if (!granted) showCameraDenied = true
    }

    // Explain first, then the system prompt — never the prompt cold.
    if (showExplain) {
        // The else-if chain shows at most one dialog per composition, in this priority. A lower
        // flag that is already set stays pending until every higher one clears.
        AlertDialog(
            onDismissRequest = { showExplain = false; afterGrant = null },
            text = { Text(Strings.callMicBody) },
            confirmButton = {
                TextButton(onClick = {
                    showExplain = false
                    launcher.launch(Manifest.permission.RECORD_AUDIO)
                }) { Text(Strings.callAllow) }
            },
            dismissButton = {
                TextButton(onClick = { showExplain = false; afterGrant = null }) { Text(Strings.callNoThanks) }
            },
        )
    } else if (showCameraExplain) {
        // Dismissing the camera explanation reports false to the pending action. The microphone
        // explanation instead drops its action without calling it.
        fun dismissCameraExplanation() {
            showCameraExplain = false
            val proceed = afterCamera
            afterCamera = null
            proceed?.invoke(false)
        }

        AlertDialog(
            onDismissRequest = ::dismissCameraExplanation,
            text = { Text(Strings.videoCameraBody) },
            confirmButton = {
                TextButton(onClick = {
                    showCameraExplain = false
                    cameraLauncher.launch(Manifest.permission.CAMERA)
                }) { Text(Strings.callAllow) }
            },
            dismissButton = {
                TextButton(onClick = ::dismissCameraExplanation) { Text(Strings.callNoThanks) }
            },
        )
    } else if (showDenied) {
        AlertDialog(
            onDismissRequest = { showDenied = false },
            text = { Text(Strings.callNoMic) },
            confirmButton = { TextButton(onClick = { showDenied = false }) { Text(Strings.callOk) } },
        )
    } else if (showCameraDenied) {
        AlertDialog(
            onDismissRequest = { showCameraDenied = false },
            text = { Text(Strings.videoNoCamera) },
            confirmButton = { TextButton(onClick = { showCameraDenied = false }) { Text(Strings.callOk) } },
        )
    } else if (showFullScreen) {
        AlertDialog(
            onDismissRequest = { showFullScreen = false },
            title = { Text(Strings.callFullScreenTitle) },
            text = { Text(Strings.callFullScreenBody) },
            confirmButton = {
                TextButton(onClick = {
                    showFullScreen = false
                    FullScreenAccess.openSettings(context)
                }) { Text(Strings.callOpenSettings) }
            },
            dismissButton = { TextButton(onClick = { showFullScreen = false }) { Text(Strings.callLater) } },
        )
    }

    // The gate is rebuilt only when graph changes. Its lambdas write the delegated state above, so
    // each write recomposes and shows the matching dialog.
    return remember(graph) {
        CallGate(
            run = { action ->
                when (MicPermission.next(MicPermission.granted(context), false)) {
                    MicStep.PROCEED -> { action(); afterAction(context, graph) { showFullScreen = it } }
                    else -> { afterGrant = action; showExplain = true }
                }
            },
            offerFullScreen = { afterAction(context, graph) { showFullScreen = it } },
            runWithCamera = { action ->
                val alreadyGranted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
                if (alreadyGranted) action(true) else {
                    // A new request replaces any earlier pending camera action without invoking
                    // it.
                    afterCamera = action
                    showCameraExplain = true
                }
            },
            cancelCamera = {
                afterCamera = null
                showCameraExplain = false
            },
        )
    }
}

/** After a call action, offer the full-screen permission once. */
private fun afterAction(context: Context, graph: AppGraph, show: (Boolean) -> Unit) {
    // The flag is written before show is called, so later calls see it as already asked even if
    // the user taps Later.
    if (FullScreenPrompt.shouldAsk(FullScreenAccess.allowed(context), graph.settings.fullScreenAsked)) {
        graph.settings.fullScreenAsked = true
        show(true)
    }
}

/** A dialog showing why a call was refused. */
@Composable
fun CallRefusalDialog(message: String, onDismiss: () -> Unit) {
    // Both the button and an outside dismissal call onDismiss, so the caller must clear whatever
    // state shows this dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(Strings.callOk) } },
        text = { Text(message) },
    )
}
