package net.peltetec.client.service.media

/**
 * One-clip audio output device: plays a clip from its bytes and signals when it ends.
 */
interface AudioOut {
    /** Begins playback of [data]; `onEnd` is called when the clip ends. False = the device
     *  could not start. */
    fun start(data: ByteArray, onEnd: () -> Unit): Boolean
    /** Playhead position as a 0..1 fraction of the clip. */
    fun progress(): Float
    /** Re-positions the clip to `fraction` (0..1) of its duration. */
    fun seekTo(fraction: Float)
    /**
     * Pause and resume report nothing back; progress() is the only view of the playhead.
     */
    fun pause()
    fun resume()
    /** Releases the output. */
    fun release()
}
