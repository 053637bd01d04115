package net.peltetec.client.ui.settings

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** System notification access for peltetec. */
object NotificationAccess {

    /** True when the OS will show peltetec's notifications. */
    fun enabled(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()

    /**
     * Open the system page where notifications are granted. Returns whether an activity launched.
     */
    fun openSettings(context: Context): Boolean = try {
        // FLAG_ACTIVITY_NEW_TASK is required when the context is not an activity, such as the
        // application context.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        // A missing settings screen or a refused launch returns false instead of throwing to the
        // caller.
        true
    } catch (_: ActivityNotFoundException) { false } catch (_: SecurityException) { false }
}
