package net.peltetec.client.service

import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.service.media.VoicePlayer

// Stops the player only if it is currently playing the given id.
class StopPlayerIfBlock(
    private val player: VoicePlayer,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The id check happens when this block runs, inside stopIf, not at launch.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        player.stopIf(id)
    }
}
