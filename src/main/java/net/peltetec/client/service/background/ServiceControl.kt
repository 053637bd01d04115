package net.peltetec.client.service.background

/**
 * Starts and stops the background service that keeps the connection while the app is not on
 * screen.
 */
interface ServiceControl {
    /** False when the system refused the start. */
    fun start(): Boolean

    fun stop()
}
