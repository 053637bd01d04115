/*
 * Lets a Stamped's isCurrent be handed on as a no-argument Boolean function.
 */
package net.peltetec.client.service

import net.peltetec.client.core.CoreEventDispatcher

// Bound reference to CoreEventDispatcher.Stamped.isCurrent.
class Stage4IsCurrent(
    private val receiver: CoreEventDispatcher.Stamped,
) : () -> Boolean {
    /**
     * The answer is read from the receiver on every call.
     */
    override fun invoke(): Boolean = receiver.isCurrent()
}
