/*
 * Runs graph.warmStores and hands its Boolean result back to the caller.
 */
package net.peltetec.client.service

class IdentityWarmStores(private val graph: AppGraph) : () -> Boolean {
    override fun invoke() = graph.warmStores()
}
