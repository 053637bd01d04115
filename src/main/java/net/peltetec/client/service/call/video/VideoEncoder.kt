package net.peltetec.client.service.call.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The outgoing track's encoder: the GL fan-out draws camera frames into its input surface, and a
 * drain thread hands every encoded unit to the core with the camera's current rotation.
 */
class VideoEncoder(
    private val frames: VideoFrames,
    private val support: VideoSupport,
    private val rotation: () -> Int,
    private val codec: () -> Int,
) : EncoderSession {

    @Volatile
    override var onError: (() -> Unit)? = null

    private val lock = Any()
    private var mc: MediaCodec? = null
    private var input: Surface? = null
    private var thread: Thread? = null
    private var running: AtomicBoolean? = null

    /** Reconfiguring replaces the codec and its input surface; the caller hands on the new one. */
    @Throws(IOException::class)
    override fun configure(width: Int, height: Int, fps: Int, bitrate: Int): Surface = synchronized(lock) {
        releaseLocked()
        // The negotiated codec wins; before negotiation the probed encoder is used.
        val hevc = when (codec()) {
            0 -> true
            1 -> false
            else -> support.encoderMime == VideoCodecs.HEVC
        }
        val mime = if (hevc) VideoCodecs.HEVC else VideoCodecs.AVC
        val name = if (hevc) support.encoderName?.takeIf { support.encoderMime == VideoCodecs.HEVC }
                   else support.avcEncoderName ?: support.encoderName?.takeIf { support.encoderMime == VideoCodecs.AVC }
        // A software encoder can't keep up above 480 lines; the width follows, kept even.
        val maxHeight = VideoCodecs.maxHeight(support.softwareEncoder)
        val h = height.coerceAtMost(maxHeight)
        val w = if (h == height) width else (width.toLong() * h / height).toInt() and 1.inv()
        val c = if (name != null) MediaCodec.createByCodecName(name) else MediaCodec.createEncoderByType(mime)
        try {
            val format = MediaFormat.createVideoFormat(mime, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, KEYFRAME_INTERVAL_S)
            }
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = c.createInputSurface()
            c.start()
            mc = c
            input = surface
            val run = AtomicBoolean(true)
            running = run
            thread = Thread({ drain(c, hevc, run) }, "peltetec-video-enc").also { it.start() }
            surface
        } catch (e: Exception) {
            // A failed configure or start must not leak the codec.
            runCatching { c.release() }
            throw IOException("video encoder did not start", e)
        }
    }

    override fun setBitrate(bps: Int) = synchronized(lock) {
        params { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps) }
    }

    override fun requestKeyframe() = synchronized(lock) {
        params { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }
    }

    override fun release() = synchronized(lock) { releaseLocked() }

    private fun params(fill: Bundle.() -> Unit) {
        val c = mc ?: return
        try {
            c.setParameters(Bundle().apply(fill))
        } catch (e: IllegalStateException) {
            onError?.invoke()
        }
    }

    private fun releaseLocked() {
        // The drain thread is stopped before its codec is released under it.
        CodecThread.stop(thread, running)
        thread = null
        running = null
        mc?.let { c ->
            runCatching { c.stop() }
            runCatching { c.release() }
        }
        mc = null
        input?.release()
        input = null
    }

    private fun drain(c: MediaCodec, hevc: Boolean, run: AtomicBoolean) {
        val info = MediaCodec.BufferInfo()
        // The codec config (SPS/PPS, and VPS for H.265) comes once; it is put in front of every
        // keyframe that does not carry its own, so a receiver can start from any keyframe.
        var config: ByteArray? = null
        var joined: ByteBuffer? = null
        val head = ByteArray(HEAD_BYTES)
        try {
            while (run.get()) {
                val index = c.dequeueOutputBuffer(info, OUT_TIMEOUT_US)
                if (index < 0) continue
                val out = c.getOutputBuffer(index)
                if (out != null && info.size > 0) {
                    out.position(info.offset).limit(info.offset + info.size)
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        config = ByteArray(info.size).also { out.get(it) }
                    } else {
                        val keyframe = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        val n = minOf(HEAD_BYTES, info.size)
                        out.duplicate().get(head, 0, n)
                        val cfg = config
                        if (keyframe && cfg != null && !ParameterSets.startsWithParameterSet(head, n, hevc)) {
                            val size = cfg.size + info.size
                            val buf = joined?.takeIf { it.capacity() >= size } ?: ByteBuffer.allocateDirect(size)
                            joined = buf
                            buf.clear()
                            buf.put(cfg).put(out).flip()
                            frames.send(buf, 0, size, true, rotation())
                        } else {
                            frames.send(out, info.offset, info.size, keyframe, rotation())
                        }
                    }
                }
                c.releaseOutputBuffer(index, false)
            }
        } catch (e: IllegalStateException) {
            // A codec that failed (CodecException is one) ends the drain; the caller treats it as
            // a camera failure. A release from the caller clears run first and is not reported.
            if (run.get()) onError?.invoke()
        }
    }

    private companion object {
        const val OUT_TIMEOUT_US = 10_000L
        const val KEYFRAME_INTERVAL_S = 2
        /** Enough bytes to see a start code and the NAL header after it. */
        const val HEAD_BYTES = 6
    }
}
