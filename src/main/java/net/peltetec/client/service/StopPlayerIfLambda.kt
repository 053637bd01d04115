package net.peltetec.client.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.peltetec.client.service.media.VoicePlayer

// Launches a conditional player stop for the given id on the main dispatcher.
class StopPlayerIfLambda(
    private val graph: AppGraph,
    private val player: VoicePlayer,
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Main.immediate runs the stop in place if already on the main thread, else dispatches it.
        graph.appScope.launch(Dispatchers.Main.immediate, block = StopPlayerIfBlock(player, id))
    }
}
