/*
 * Builds a new MediaPlayerOut on the graph's context each time it is invoked, typed as an
 * AudioOut.
 */
package net.peltetec.client.service

import net.peltetec.client.service.media.AudioOut
import net.peltetec.client.service.media.MediaPlayerOut

internal class PlayerLazyOut(private val graph: AppGraph) : () -> AudioOut {
    override fun invoke(): AudioOut = MediaPlayerOut(graph.context)
}
