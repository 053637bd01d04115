/*
 * Asks MediaMemory whether a given id and Long stamp pair is current.
 */
package net.peltetec.client.service

class PlayerLazyIsCurrent(private val memory: MediaMemory) : (String, Long) -> Boolean {
    override fun invoke(id: String, stamp: Long) = memory.isCurrent(id, stamp)
}
