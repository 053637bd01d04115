/*
 * Adapts PowerManager's thermal status to ThermalSource. level() reads the current status.
 * listen() forwards each status change to cb and returns a handle that unregisters the listener.
 * If registration throws, the handle does nothing and cb is never called.
 */
package net.peltetec.client.service.call.video

import android.content.Context
import android.os.PowerManager

/** Device thermal state via [PowerManager.OnThermalStatusChangedListener]. */
class AndroidThermal(context: Context) : ThermalSource {

    private val power = context.getSystemService(PowerManager::class.java)

    override fun level(): Int = power.currentThermalStatus

    override fun listen(cb: (Int) -> Unit): AutoCloseable {
        val listener = PowerManager.OnThermalStatusChangedListener { cb(it) }
        return try {
            // Callbacks run directly on the notifying thread.
            power.addThermalStatusListener({ it.run() }, listener)
            AutoCloseable { power.removeThermalStatusListener(listener) }
        } catch (_: RuntimeException) {
            AutoCloseable { }
        }
    }
}
