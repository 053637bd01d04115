package net.peltetec.client.service.call

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Whether the OS permits full-screen incoming-call notifications. */
object FullScreenAccess {
    fun allowed(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    /** Opens the system page for full-screen intents; false when it cannot be shown. */
    fun openSettings(context: Context): Boolean =
        try {
            // NEW_TASK lets this start from a non-activity context.
            context.startActivity(
                Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.fromParts("package", context.packageName, null),
                    )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
}
