/*
 * Puts the app into the foreground with an ongoing, low-importance notification whenever the
 * system delivers a start command, and tells the process's graph when it has started and when it
 * is destroyed. If the foreground start fails, the service stops itself and the graph hears no
 * start. The graph is reached through the application only when the application implements
 * GraphHost; otherwise both reports are skipped.
 */
package net.peltetec.client.service.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import net.peltetec.client.MainActivity
import net.peltetec.client.R
import net.peltetec.client.model.BackgroundCopy
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Keeps the "pelteTec is connected" notification up while background receiving holds the
 * connection; the graph learns of its start and stop through the application.
 */
class BackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A refused foreground start shows up here as a RuntimeException from startForeground,
        // which this block turns into false.
        val entered =
            try {
                startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
                true
            } catch (_: RuntimeException) {
                false
            }
        if (!entered) {
            RLog.w(LogEvent.BACKGROUND_SERVICE_REFUSED)
            stopSelf()
            // Not sticky, so the system does not recreate a service that could not enter the
            // foreground.
            return START_NOT_STICKY
        }
        (application as? GraphHost)?.graph?.backgroundServiceStarted()
        // Sticky asks the system to recreate the service if it kills the process while the service
        // runs.
        return START_STICKY
    }

    /**
     * Also runs after the stopSelf of a refused start, so the graph can hear a stop that followed
     * no start.
     */
    override fun onDestroy() {
        (application as? GraphHost)?.graph?.backgroundServiceStopped()
        super.onDestroy()
    }

    /**
     * The channel is created on every start; creating a channel with an existing id updates its
     * name and description rather than adding a second one.
     */
    private fun notification(): Notification {
        // Low importance: the user may minimise it, as the channel description says.
        NotificationChannel(CHANNEL_ID, BackgroundCopy.channelName, NotificationManager.IMPORTANCE_LOW).apply {
            description = BackgroundCopy.channelDescription
        }.also { getSystemService(NotificationManager::class.java).createNotificationChannel(it) }
        // Tapping the notification opens MainActivity; the platform requires an explicit
        // mutability flag on this intent.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(BackgroundCopy.connectedTitle)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * Public so other code can refer to this notification; startForeground rejects an id of 0.
         */
        const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "background"
    }
}
