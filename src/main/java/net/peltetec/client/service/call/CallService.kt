/*
 * Keeps a call visible as a foreground service while the app's current call is live, and stops
 * itself when there is no live call. The companion's start() counts a pending start before it asks
 * for the service. onStartCommand enters the foreground and then balances that count through
 * started(). A stop() that arrives while a start is still pending only sets a flag. The start that
 * brings the count to zero reads that flag and stops the service, so stop() is never sent to a
 * service that has not yet entered the foreground.
 */
package net.peltetec.client.service.call

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import net.peltetec.client.model.CallPhase
import net.peltetec.client.service.background.GraphHost
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The foreground is entered before anything else. A service launched through
     * startForegroundService must call startForeground, even when it is about to stop.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This decides whether the microphone-plus-phone-call type is tried before phone-call
        // alone.
        val mic =
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val fgsNotification = CallNotifications(this).minimal()
        val entered =
            enterForeground(mic) { foregroundType ->
                startForeground(NOTIFICATION_ID, fgsNotification, foregroundType)
            }
        // Balance this start before anything else; true when a stop() arrived while it was pending.
        val stopNow = started()
        // When every foreground type is refused, the start has already been balanced above, so
        // stopping here leaves the count consistent.
        if (!entered) {
            RLog.w(LogEvent.CALL_SERVICE_REFUSED)
            stopSelf()
            return START_NOT_STICKY
        }
        val host = application as? GraphHost
        val graph = host?.graph
        // This is null when the application is not a GraphHost, when there is no graph or current
        // call, or when the call has reached ENDED.
        val stillLive = graph?.calls?.current?.value?.takeIf { it.phase != CallPhase.ENDED }
        // The ongoing notification is posted only when no stop was requested during this start.
        // Otherwise the code falls through and removes the foreground notification.
        if (!stopNow && graph != null && stillLive != null) {
            graph.callNotifications.postOngoing(stillLive)
            return START_NOT_STICKY
        }
        // No live call, or a stop was requested: leave the foreground and stop.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        const val NOTIFICATION_ID = 2

        // Guards the start/stop bookkeeping so stop() never reaches a service that is still starting.
        private val gate = Any()
        /**
         * pendingStarts counts start() calls whose onStartCommand has not run yet. stopWanted
         * records a stop() made while that count was above zero.
         */
        private var pendingStarts = 0
        private var stopWanted = false

        fun start(context: Context) {
            synchronized(gate) {
                // Example: start, start, stop gives pendingStarts 2 and stopWanted true. The first
                // onStartCommand leaves 1 and keeps running. The second reaches 0 and stops.
                pendingStarts++
                stopWanted = false
            }
            try {
                context.startForegroundService(Intent(context, CallService::class.java))
            } catch (e: RuntimeException) {
                // If the start request throws, the increment is undone. Otherwise a later stop()
                // would keep deferring to a start that never arrives.
                synchronized(gate) { pendingStarts = (pendingStarts - 1).coerceAtLeast(0) }
                throw e
            }
        }

        fun stop(context: Context) {
            synchronized(gate) {
                if (pendingStarts > 0) {
                    // The pending start will see this and stop itself.
                    stopWanted = true
                    return
                }
            }
            // No start is pending, so the running service, if any, is stopped directly.
            context.stopService(Intent(context, CallService::class.java))
        }

        private fun started(): Boolean =
            synchronized(gate) {
                // coerceAtLeast keeps the count at zero when onStartCommand runs without a
                // matching start().
                pendingStarts = (pendingStarts - 1).coerceAtLeast(0)
                // Only the last pending start acts on stopWanted, and it clears the flag so the
                // next start is not stopped.
                val stop = stopWanted && pendingStarts == 0
                if (stop) stopWanted = false
                stop
            }

        internal fun resetForTest() {
            synchronized(gate) {
                pendingStarts = 0
                stopWanted = false
            }
        }

        /** Tries microphone plus phone-call first when allowed, then phone-call only. */
        internal fun enterForeground(mic: Boolean, start: (Int) -> Unit): Boolean {
            val types =
                if (mic) {
                    listOf(
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
                    )
                } else {
                    listOf(ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
                }
            for (type in types) {
                try {
                    start(type)
                    return true
                } catch (_: RuntimeException) {
                }
            }
            return false
        }
    }
}
