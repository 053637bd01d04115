/*
 * Reads the wipePending flag from graph.settings again on each invocation.
 */
package net.peltetec.client.service

class PlayerLazyWipePending(private val graph: AppGraph) : () -> Boolean {
    override fun invoke() = graph.settings.wipePending
}
