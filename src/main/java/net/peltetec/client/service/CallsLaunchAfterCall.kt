/*
 * Starts graph.afterCall in appScope and returns at once without awaiting it.
 */
package net.peltetec.client.service

import kotlinx.coroutines.launch

class CallsLaunchAfterCall(private val graph: AppGraph) : () -> Unit {
    override fun invoke() { graph.appScope.launch { graph.afterCall() } }
}
