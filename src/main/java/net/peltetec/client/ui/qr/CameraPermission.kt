/*
 * Reads the camera permission into Compose state and turns it into a permission gate for the
 * camera screen. rememberCameraPermission keeps two remembered flags, granted and deniedOnce, and
 * returns them with a request callback as a CameraPermissionState. A caller passes those values
 * into CameraPermissionGate, which either runs its content or shows the explanation and the
 * request controls. A grant made through the prompt or in system Settings updates granted, which
 * recomposes the gate into its content.
 */
package net.peltetec.client.ui.qr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCSpace

/**
 * QR-reader camera permission plumbing: a remembered permission state and a gate
 * that shows the permission prompt until `CAMERA` is granted.
 */

@Composable
fun rememberCameraPermission(): CameraPermissionState {
    val context = LocalContext.current
    // The check runs only when this state is first remembered; after that it changes only through
    // the resume effect or the launcher callback.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Held only in memory, so it starts false again whenever this composable re-enters
    // composition.
    var deniedOnce by remember { mutableStateOf(false) }

    // The permission may have been changed in system Settings, so re-read it on resume.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    // A grant also clears deniedOnce, so the Settings link and the denial text go away together.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        granted = isGranted
        deniedOnce = !isGranted
    }
    // Each recomposition builds a new state object holding the current flag values; callers should
    // read its fields again rather than keep an old instance.
    return CameraPermissionState(
        granted = granted,
        deniedOnce = deniedOnce,
        request = { launcher.launch(Manifest.permission.CAMERA) },
    )
}

/** Hosts the permission controls and only runs [content] once the camera is granted. */
@Composable
fun CameraPermissionGate(
    hasPermission: Boolean,
    onRequest: () -> Unit,
    deniedOnce: Boolean = false,
    content: @Composable () -> Unit,
) {
    if (hasPermission) {
        content()
        return
    }
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(RCSpace.lg),
        verticalArrangement = Arrangement.spacedBy(RCSpace.md),
    ) {
        // Before any denial the text explains why the camera is needed; after a denial it points
        // to Settings or pasting the code.
        Text(
            text = if (deniedOnce)
                "Camera access is off. You can turn it on in Settings, or paste the code instead."
            else
                "pelteTec uses the camera to scan QR codes for contacts and relay invites, and to take photos you send.",
            color = RC.colors.textSecondary,
        )
        Button(onClick = onRequest) { Text("Grant camera access") }
        if (deniedOnce) {
            // The package URI opens this app's own details screen in Settings, where the camera
            // permission can be switched on.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                },
            ) { Text("Open settings") }
        }
    }
}
