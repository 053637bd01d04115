/*
 * Declares the video decoder contract: start, stop and a nullable per-frame callback.
 */
package net.peltetec.client.service.call.video

/** Видео-декодер. */
interface DecoderSession {
    fun start()
    fun stop()

    var onFrame: ((Int, Int, Int) -> Unit)?
}
