/*
 * Wraps a Stamped so that its isCurrent can be passed as a plain () -> Boolean.
 */
package net.peltetec.client.service

import net.peltetec.client.core.CoreEventDispatcher

// Bound reference to CoreEventDispatcher.Stamped.isCurrent.
class Stage3IsCurrent(
    private val receiver: CoreEventDispatcher.Stamped,
) : () -> Boolean {
    /**
     * Each call asks the receiver again, and nothing is cached.
     */
    override fun invoke(): Boolean = receiver.isCurrent()
}
