package net.peltetec.client.service.background

import android.content.Context
import android.content.Intent

/** Starts [BackgroundService] as a foreground service. */
class AndroidServiceControl(private val context: Context) : ServiceControl {

    override fun start(): Boolean =
        try {
            context.startForegroundService(Intent(context, BackgroundService::class.java))
            true
        } catch (_: RuntimeException) {
            // The system refuses a foreground-service start while the app is in the background.
            false
        }

    override fun stop() {
        context.stopService(Intent(context, BackgroundService::class.java))
    }
}
