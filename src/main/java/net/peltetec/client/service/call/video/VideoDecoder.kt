/*
 * Runs a MediaCodec video decoder on its own thread, pulling encoded frames from VideoFrames and
 * rendering to the surface held by SurfaceSlot. start and stop share one lock to create and retire
 * the worker, give it its own run flag, and register a surface-change listener that only sets a
 * flag. Each pass reads the codec id and rebuilds the decoder when the id changes, the surface
 * can't be switched in place, or the codec fails, asking for a keyframe each time. It then drains
 * all output, reports new sizes through onFrame, and queues at most one input frame.
 */
package net.peltetec.client.service.call.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.view.Surface
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

class VideoDecoder(
    private val frames: VideoFrames,
    private val support: VideoSupport,
    private val codec: () -> Int,
    private val output: SurfaceSlot,
) : DecoderSession {

    @Volatile
    override var onFrame: ((id: Int, w: Int, h: Int) -> Unit)? = null
    /**
     * A fresh flag per started thread, so clearing it affects only that thread's loop.
     */
    private var running: AtomicBoolean? = null
    private var thread: Thread? = null
    private val lock = Any()

    /**
     * Set by the listener from any thread and consumed by the loop, which does the switch on the
     * decoder thread.
     */
    private val surfaceChanged = AtomicBoolean(false)
    private val changeListener: (Surface?) -> Unit = { surfaceChanged.set(true) }

    override fun start() {
        synchronized(lock) {
            if (thread != null) {
                stop()
                // If the previous thread could not be stopped, its fields stay set and no second
                // thread is started.
                if (thread != null) return
            }
            val run = AtomicBoolean(true)
            running = run
            surfaceChanged.set(false)
            output.onChange(changeListener)
            thread = Thread({ loop(run) }, "peltetec-video-dec").also { it.start() }
        }
    }

    override fun stop() {
        synchronized(lock) {
            output.removeOnChange(changeListener)
            // Fields are cleared only when CodecThread.stop returns true; otherwise a later start
            // sees the old thread and gives up.
            if (CodecThread.stop(thread, running)) {
                thread = null
                running = null
            }
        }
    }

    /**
     * surface is null when the codec was configured for buffer output.
     */
    private class Live(val mc: MediaCodec, val codecId: Int, var surface: Surface?)

    // Codec id 0 is H.265, 1 is H.264
    private fun mimeFor(id: Int): String =
        if (id == 0) MediaFormat.MIMETYPE_VIDEO_HEVC
        else MediaFormat.MIMETYPE_VIDEO_AVC

    @Throws(IOException::class)
    private fun open(id: Int, surface: Surface?): Live {
        val mime = mimeFor(id)
        // A decoder name from VideoSupport wins; without one the platform picks a decoder for the
        // MIME type.
        val name = if (id == 0) support.decoderH265 else support.decoderH264
        val mc = if (name != null) MediaCodec.createByCodecName(name) else MediaCodec.createDecoderByType(mime)
        try {
            // 640x360 is only a starting size; the max keys allow streams up to 1920x1080 and
            // inputs of 393216 bytes, the size of the staging buffer in loop.
            val format = MediaFormat.createVideoFormat(mime, 640, 360).apply {
                setInteger(MediaFormat.KEY_MAX_WIDTH, 1920)
                setInteger(MediaFormat.KEY_MAX_HEIGHT, 1080)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 393216)
                val lowLatency = runCatching {
                    mc.codecInfo.getCapabilitiesForType(mime)
                        .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
                }.getOrDefault(false)
                if (lowLatency) {
                    setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                }
            }
            mc.configure(format, surface, null, 0)
            mc.start()
        } catch (e: Exception) {
            // Release the new codec before rethrowing so a failed configure or start does not leak
            // it.
            runCatching { mc.release() }
            throw e
        }
        return Live(mc, id, surface)
    }

    private fun close(l: Live?) {
        l ?: return
        // Failures are ignored so release is still attempted after a failed stop.
        runCatching { l.mc.stop() }
        runCatching { l.mc.release() }
    }

    private fun usable(s: Surface?): Surface? = s?.takeIf { it.isValid }

    private companion object {
        /**
         * IN_TIMEOUT_US bounds the input wait per pass, IDLE_MS is the pause when there is no
         * codec id or no frame, RETRY_MS the pause after a failed open.
         */
        const val IN_TIMEOUT_US = 5_000L
        const val IDLE_MS = 4L
        const val RETRY_MS = 200L
    }

    private fun loop(run: AtomicBoolean) {
        var live: Live? = null
        val meta = IntArray(4)
        var data: ByteBuffer? = null
        var inIndex = -1
        val info = MediaCodec.BufferInfo()
        var out = 0
        var w = 0
        var h = 0
        // Starting at -1 makes the first picture id get reported once a size is known.
        var reported = -1
        var lastPicId = 0
        try {
            while (run.get()) {
                val id = codec()
                // Other ids idle and leave any existing decoder as is.
                if (id != 0 && id != 1) { Thread.sleep(IDLE_MS); continue }

                var needRecreate = live == null || live.codecId != id
                if (live != null && surfaceChanged.getAndSet(false)) {
                    // Switch the output surface in place when possible, otherwise recreate the decoder
                    val s = usable(output.current())
                    var switched = false
                    if (s != null) {
                        // setOutputSurface only works on a codec configured with a surface, so a
                        // buffer-mode decoder is recreated instead.
                        val acc = live.surface
                        if (acc != null) {
                            try {
                                live.mc.setOutputSurface(s)
                                live.surface = s
                                switched = true
                            } catch (e: Exception) {
                                // falls back to recreating the decoder
                            }
                        }
                    }
                    if (!switched) needRecreate = true
                    if (needRecreate) frames.needKeyframe()
                }

                if (needRecreate) {
                    close(live)
                    live = null
                    try {
                        // surfaceForOpen clears the change flag before reading, so a change after
                        // the read is handled next pass.
                        live = open(id, surfaceForOpen(surfaceChanged) { usable(output.current()) })
                        frames.needKeyframe()
                        inIndex = -1
                    } catch (e: Exception) {
                        // No decoder is held while waiting; the next pass tries to open again.
                        Thread.sleep(RETRY_MS)
                        live = null; inIndex = -1; continue
                    }
                }

                val l = live!!
                var inC = 0
                try {
                    // Drain all available output before feeding input
                    while (true) {
                        val o = l.mc.dequeueOutputBuffer(info, 0)
                        if (o >= 0) {
                            out++
                            if (out == 30) RLog.d(LogEvent.VIDEO_FRAMES_DECODED_30)
                            // Presentation time in microseconds times 1000 gives a render
                            // timestamp in System.nanoTime nanoseconds, the base input times use;
                            // without a surface the buffer is dropped.
                            if (l.surface != null) l.mc.releaseOutputBuffer(o, info.presentationTimeUs * 1_000L)
                            else l.mc.releaseOutputBuffer(o, false)
                            continue
                        }
                        if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            val fmt = l.mc.outputFormat
                            // Crop bounds are inclusive: crop-left 0 and crop-right 1279 give a
                            // width of 1280.
                            val nw = if (fmt.containsKey("crop-left"))
                                fmt.getInteger("crop-right") - fmt.getInteger("crop-left") + 1
                            else fmt.getInteger(MediaFormat.KEY_WIDTH)
                            val nh = if (fmt.containsKey("crop-top"))
                                fmt.getInteger("crop-bottom") - fmt.getInteger("crop-top") + 1
                            else fmt.getInteger(MediaFormat.KEY_HEIGHT)
                            if (nw != w || nh != h) {
                                // Resetting reported makes this pass call onFrame with the new
                                // size.
                                w = nw; h = nh; reported = -1
                            }
                            continue
                        }
                        break
                    }

                    // onFrame fires once per new picture id of the last queued input, not per
                    // decoded output.
                    if (reported != lastPicId && w > 0) {
                        onFrame?.invoke(lastPicId, w, h)
                        reported = lastPicId
                    }

                    // A slot dequeued earlier but never filled stays in inIndex and is reused
                    // instead of dequeued again.
                    if (inIndex < 0) inIndex = l.mc.dequeueInputBuffer(IN_TIMEOUT_US)
                    inC = inIndex
                    if (inC >= 0) {
                        val ib = l.mc.getInputBuffer(inC)!!
                        // Non-direct input buffers are filled through a direct scratch buffer
                        // allocated once, then copied in.
                        val target = if (ib.isDirect) ib else {
                            if (data == null) data = ByteBuffer.allocateDirect(393216)
                            data
                        }
                        val n = frames.take(target, meta)
                        if (n > 0) {
                            if (target !== ib) {
                                (target as Buffer).limit(n).position(0)
                                (ib as Buffer).clear()
                                ib.put(target)
                            }
                            // meta: [0] keyframe flag, [2] picture id, [3] timestamp offset in ms
                            lastPicId = meta[2]
                            // Time is now in microseconds plus the offset clamped at 0: an offset
                            // of 40 ms adds 40,000 us.
                            l.mc.queueInputBuffer(
                                inC, 0, n,
                                (System.nanoTime() / 1_000) + meta[3].coerceAtLeast(0) * 1_000L,
                                if (meta[0] != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
                            )
                            // Reset only after a successful queue, so an unfilled slot is kept for
                            // the next pass.
                            inIndex = -1
                        } else {
                            // A negative count loops again without the idle pause.
                            if (n == 0) Thread.sleep(IDLE_MS)
                        }
                    }
                } catch (e: MediaCodec.CodecException) {
                    // Null live makes the next pass rebuild the decoder, and the keyframe request
                    // lets the new one start decoding cleanly.
                    frames.needKeyframe()
                    close(l)
                    live = null
                    inIndex = -1
                } catch (e: IllegalStateException) {
                    frames.needKeyframe()
                    close(l)
                    live = null
                    inIndex = -1
                }
            }
        } catch (e: InterruptedException) { }
        finally { close(live) }
    }
}
