/*
 * Callback that clears the camera-denied flag and then opens the system details screen for this
 * app, where its permissions can be changed.
 */
package net.peltetec.client.ui.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState

internal class OpenAppSettingsAction(
    private val context: Context,
    private val cameraDeniedDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cameraDeniedDelegate.value = false
        // The package-scheme URI built from the context's own package name points the settings
        // screen at this app.
        val settings = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
        // The flag is cleared before this call, so it stays false even if no screen opens.
        try {
            context.startActivity(settings)
        } catch (_: ActivityNotFoundException) {
            // No settings screen for this package — nothing else to offer.
        }
    }
}
