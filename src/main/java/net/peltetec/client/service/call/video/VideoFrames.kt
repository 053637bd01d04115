package net.peltetec.client.service.call.video

import java.nio.ByteBuffer
import net.peltetec.client.core.CoreApi

/** The core's video pipe: encoded frames out and in, keyframe requests and the encoder hint. */
interface VideoFrames {
    /** Hands one encoded unit to the core. */
    fun send(buf: ByteBuffer, offset: Int, size: Int, keyframe: Boolean, rotation: Int): Int

    /** Writes the next received unit into [buf] and its metadata into [meta]; >0 bytes, 0 none,
     *  <0 error. */
    fun take(buf: ByteBuffer, meta: IntArray): Int

    fun needKeyframe()

    /** Writes the encoder hint (generation, width, height, fps, bitrate, keyframe, active) into
     *  [out]; 1 when a hint was written. */
    fun hint(out: IntArray): Int
}

/** The core's video calls seen as [VideoFrames]. */
fun CoreApi.asVideoFrames(): VideoFrames {
    val core = this
    return object : VideoFrames {
        override fun send(buf: ByteBuffer, offset: Int, size: Int, keyframe: Boolean, rotation: Int): Int =
            core.callVideoSend(buf, offset, size, keyframe, rotation)

        override fun take(buf: ByteBuffer, meta: IntArray): Int = core.callVideoTake(buf, meta)

        override fun needKeyframe() = core.callVideoNeedKeyframe()

        override fun hint(out: IntArray): Int = core.callVideoEncoderHint(out)
    }
}
