/*
 * Puts RevealCommitCheck into the CoroutineScope-taking block shape, so the existence check, the
 * wipe check and the write all run through graph.purge.run, whose Boolean comes back to the
 * caller.
 */
package net.peltetec.client.service

import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.model.ChatMessage

// Runs the reveal commit check inside the purge lane.
class RevealCommitBlock(
    private val graph: AppGraph,
    private val message: ChatMessage,
    private val write: () -> Boolean,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        // Each call builds a new check that captures the same graph, message and write.
        return graph.purge.run(RevealCommitCheck(graph, message, write))
    }
}
