package net.peltetec.client.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.peltetec.client.service.AppGraph
import net.peltetec.client.ui.qr.CameraPermissionGate
import net.peltetec.client.ui.qr.QrCameraPreview
import net.peltetec.client.ui.qr.rememberCameraPermission
import net.peltetec.client.ui.theme.RC
import net.peltetec.client.ui.theme.RCRadius
import net.peltetec.client.ui.theme.RCSpace

// Switches to the given relay; on failure shows the error and opens manual entry,
// on success optionally leaves the screen.
fun reconnect(
    scope: CoroutineScope,
    reconnecting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    graph: AppGraph,
    onBack: () -> Unit,
    refresh: MutableIntState,
    manualEntry: MutableState<Boolean>,
    url: String,
    closeOnSuccess: Boolean,
) {
    // Set before launching so the busy state shows and any stale error clears at once, not after
    // the coroutine starts.
    reconnecting.value = true
    errorMessage.value = null
    scope.launch {
        // The finally clears the busy flag even if switchRelayNow throws. A throw skips every step
        // below it, including the refresh bump. A null result means the switch succeeded.
        val error = try {
            graph.switchRelayNow(url)
        } finally {
            reconnecting.value = false
        }
        // Bumped on both success and returned error so observers re-read the relay state either
        // way.
        refresh.intValue++
        if (error != null) {
            errorMessage.value = error
            manualEntry.value = true
        } else if (closeOnSuccess) {
            onBack()
        }
    }
}

@Composable
private fun ScanRelayPinDialog(onEntry: (String) -> Unit, onDismiss: () -> Unit) {
    var errorText by remember { mutableStateOf<String?>(null) }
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
                QrCameraPreview(modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(RCRadius.chip)).semantics { contentDescription = "Camera scan of the server identity QR code" }) { raw ->
                    val pin = raw.trim().lines().firstOrNull { it.length == 64 && it.all { c -> c in "0123456789abcdef" } }
                    // An error is only set while none is shown, so a bad code staying in view does
                    // not keep rewriting it.
                    if (pin != null) onEntry(pin) else if (errorText == null) {
                        errorText = "That QR code doesn\u2019t contain a server identity. Scan the full identity QR code from your \u201cServer connection\u201d screen."
                        generation++
                    }
                }
            }
            // Local copy lets the delegated state smart-cast to non-null.
            val error = errorText
            if (error != null) {
                Text(text = error, color = RC.colors.danger, fontSize = 12.sp)
                TextButton(
                    onClick = {
                        errorText = null
                        generation++
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                ) { Text("Scan again") }
            }
            // Close stays reachable even when camera permission is denied.
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close") }
        }
    }
}
