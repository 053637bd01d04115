package net.peltetec.client.service.background

import net.peltetec.client.service.storage.SettingsStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Background receiving: while the user wants it, a foreground service keeps the connection when
 * the app leaves the screen. A call keeps the connection on its own.
 */
class BackgroundReceiving(
    private val settings: SettingsStore,
    private val blocked: () -> Boolean,
    private val control: ServiceControl,
    private val wiping: () -> Boolean,
    private val inCall: () -> Boolean,
) {
    /** Set while the service runs; written by its start and stop callbacks. */
    @Volatile
    private var running = false

    // The intro discloses the service, so it runs only once the intro was answered.
    private fun wanted(): Boolean =
        settings.backgroundReceive && settings.backgroundIntroShown && !blocked() && !wiping()

    /** Messages may arrive while the app is off screen, so they may be notified then. */
    fun eligible(): Boolean = wanted()

    /** True while the service or a call holds the connection. */
    fun keepsConnection(): Boolean = inCall() || (running && wanted())

    /** Starts or stops the service to match the setting. */
    fun refresh() {
        if (!wanted()) {
            control.stop()
        } else if (!control.start()) {
            RLog.d(LogEvent.DIAG_SERVICE_REFUSED)
        }
    }

    /** The service came up; false when it is no longer wanted, and it is stopped again. */
    fun serviceStarted(): Boolean {
        if (!wanted()) {
            control.stop()
            return false
        }
        running = true
        return true
    }

    fun serviceStopped() {
        running = false
    }

    /** A reset stops the service whatever the setting says. */
    fun stopForReset() {
        running = false
        control.stop()
    }
}
