/*
 * Wraps VoicePlayer.stop in the block shape that launch accepts, and StopPlayerLambda launches it
 * on the main dispatcher.
 */
package net.peltetec.client.service

import kotlinx.coroutines.CoroutineScope
import net.peltetec.client.service.media.VoicePlayer

// Unconditionally stops the player.
class StopPlayerBlock(
    private val player: VoicePlayer,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        player.stop()
    }
}
