/*
 * Gives callers a plain, non-suspending () -> Unit that stops the voice player by launching a
 * StopPlayerBlock in graph.appScope.
 */
package net.peltetec.client.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.peltetec.client.service.media.VoicePlayer

// Launches a player stop on the main dispatcher.
class StopPlayerLambda(
    private val graph: AppGraph,
    private val player: VoicePlayer,
) : () -> Unit {
    override fun invoke() {
        // Main.immediate runs the stop at once if invoke is already on the main thread. Otherwise
        // the stop is queued, so invoke can return before the player has stopped.
        graph.appScope.launch(
            Dispatchers.Main.immediate,
            block = StopPlayerBlock(player),
        )
    }
}
