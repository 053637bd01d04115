/*
 * Shows an update prompt whenever the controller's available release is non-null, and nothing
 * otherwise. Per-release UI flags drive what the dialog body and buttons show. The confirm button
 * runs a fixed sequence: check install permission, download with progress, hand off to the
 * installer, then dismiss. A failure at any step clears the downloading flag and sets the error
 * flag, and may offer a browser fallback. While a download runs, every way of closing the dialog
 * is disabled.
 */
package net.peltetec.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import net.peltetec.client.model.UpdateCopy
import net.peltetec.client.service.update.UpdateController
import net.peltetec.client.service.update.UpdateInfo
import net.peltetec.client.ui.theme.RC

/**
 * Offered when the controller reports a newer release.
 *
 * "Update" means: download, then hand the file to the system installer. If the app may not
 * install packages yet, the user is sent to the permission settings; if the download or
 * install fails, a message is shown and, when the controller allows it, a browser fallback.
 */
@Composable
fun UpdateAvailableDialog(updater: UpdateController) {
    val available by updater.available.collectAsState()
    // A null value ends composition here, so the dialog vanishes as soon as the controller clears
    // its available release.
    val info = available ?: return

    val scope = rememberCoroutineScope()
    // Keying remember on info resets these flags and the progress when a different release is
    // offered, so stale errors or progress don't carry over.
    var downloading by remember(info) { mutableStateOf(false) }
    var progress by remember(info) { mutableFloatStateOf(0f) }
    var error by remember(info) { mutableStateOf(false) }
    var browserOffered by remember(info) { mutableStateOf(false) }
    var needsPermission by remember(info) { mutableStateOf(false) }

    // Back presses and outside taps are ignored mid-download, so the download's result still
    // reaches this dialog's state.
    AlertDialog(
        onDismissRequest = { if (!downloading) updater.dismiss() },
        containerColor = RC.colors.surfaceRaised,
        titleContentColor = RC.colors.textPrimary,
        textContentColor = RC.colors.textSecondary,
        title = { Text(UpdateCopy.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(UpdateCopy.body(info.versionName), color = RC.colors.textPrimary)
                info.notes?.let { Text(it, color = RC.colors.textSecondary) }

                if (downloading) {
                    // The lambda form reads progress when drawing, so frequent updates redraw the
                    // bar without recomposing the whole column.
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth(),
                        color = RC.colors.accent,
                    )
                    // Progress is treated as a 0–1 fraction and truncated to whole percent, e.g.
                    // 0.427 shows 42 and 0.999 shows 99.
                    Text(
                        UpdateCopy.downloading((progress * 100).toInt()),
                        color = RC.colors.textSecondary,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                    )
                }

                // This is set only when canInstall fails, and each new confirm click clears it
                // before checking again.
                if (needsPermission) {
                    Text(
                        "To install updates, allow pelteTec to install apps. pelteTec only installs its own " +
                            "updates, checked against the release signature.",
                        color = RC.colors.textSecondary,
                    )
                }

                if (error) {
                    Text(
                        "The update couldn't be checked, so it wasn't installed.",
                        color = RC.colors.textSecondary,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    needsPermission = false
                    error = false

                    if (!updater.canInstall()) {
                        // Without the install permission, open its settings screen instead.
                        needsPermission = true
                        // Returning from the click lambda skips the download entirely; the user
                        // must press the button again after granting permission.
                        updater.openInstallPermissionSettings()
                        return@TextButton
                    }

                    scope.launch {
                        // Setting this disables the confirm button and hides both dismiss buttons
                        // until the download ends.
                        downloading = true
                        try {
                            // An unknown total reports null and leaves the bar where it is.
                            updater.download(info) { p -> p?.let { progress = it } }
                            // Cleared before install so that, if install returns or throws, the
                            // dialog's buttons become usable again.
                            downloading = false
                            // Hand off to the installer.
                            updater.install()
                            // Reached only when both download and install completed without
                            // throwing.
                            updater.dismiss()
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the scope, such as when this dialog
                            // leaves composition, isn't shown as a failed update.
                            throw e
                        } catch (e: Exception) {
                            downloading = false
                            error = true
                            // Offer the browser only when the controller says it can help.
                            browserOffered = updater.browserIsAnOption(e)
                        }
                    }
                },
            ) { Text(UpdateCopy.download) }
        },
        dismissButton = {
            if (!downloading) {
                // The browser button appears only after a failure that the controller judged the
                // browser could get around.
                if (error && browserOffered) {
                    TextButton(
                        onClick = {
                            updater.openInBrowser(info)
                            updater.dismiss()
                        },
                    ) { Text(UpdateCopy.browser) }
                }
                // Later is always offered once no download is running, including after a failure.
                TextButton(onClick = updater::dismiss) { Text(UpdateCopy.later) }
            }
        },
    )
}
