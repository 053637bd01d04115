/*
 * Wraps the graph's callAudioFactory as a function that yields a CallAudio.
 */
package net.peltetec.client.service

import net.peltetec.client.service.call.CallAudio

class CallsAudioFactory(private val graph: AppGraph) : () -> CallAudio {
    override fun invoke() = graph.callAudioFactory()
}
