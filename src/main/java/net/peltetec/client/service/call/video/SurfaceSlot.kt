/*
 * Holds one nullable Surface behind a lock and tells each registered callback about every set,
 * including a set to null.
 */
package net.peltetec.client.service.call.video

import android.view.Surface
import java.util.concurrent.CopyOnWriteArrayList

/** A surface holder with change callbacks. */
class SurfaceSlot {
    private var surface: Surface? = null
    private val lock = Any()
    private val listeners = CopyOnWriteArrayList<(Surface?) -> Unit>()

    fun set(surface: Surface?) {
        synchronized(lock) { this.surface = surface }
        // Callbacks run after the lock is released, on the setter's thread, so a callback can call
        // current() without deadlocking.
        listeners.forEach { it(surface) }
    }

    fun current(): Surface? = synchronized(lock) { surface }

    fun onChange(cb: (Surface?) -> Unit) {
        listeners.add(cb)
    }

    fun removeOnChange(cb: (Surface?) -> Unit) {
        listeners.remove(cb)
    }
}
