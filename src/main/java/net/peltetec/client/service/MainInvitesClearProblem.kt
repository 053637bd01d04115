/*
 * Clears the connection's current problem through graph.connection as a no-argument function.
 */
package net.peltetec.client.service

class MainInvitesClearProblem(private val graph: AppGraph) : () -> Unit {
    override fun invoke() = graph.connection.clearProblem()
}
