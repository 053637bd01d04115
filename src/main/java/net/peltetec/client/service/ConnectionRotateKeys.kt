/*
 * Exposes the caretaker's rotateBeforeConnect as a no-argument function that returns nothing.
 */
package net.peltetec.client.service

import net.peltetec.client.service.storage.StateKeyCaretaker

class ConnectionRotateKeys(private val caretaker: StateKeyCaretaker) : () -> Unit {
    override fun invoke() = caretaker.rotateBeforeConnect()
}
