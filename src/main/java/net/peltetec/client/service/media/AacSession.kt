package net.peltetec.client.service.media

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.FileDescriptor
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One microphone take as AAC in MP4 ([VoiceNote]'s format). PCM from AudioRecord is metered
 * ([VoiceNote.powerDb]) and encoded on a worker thread; the muxer writes into a memfd, so the
 * recording never touches a file. [release] (the engine's focus) runs exactly once, on finish or
 * discard.
 */
internal class AacSession private constructor(
    private val record: AudioRecord,
    private val codec: MediaCodec,
    private val muxer: MediaMuxer,
    private val fd: FileDescriptor,
    private val release: () -> Unit,
) : RecordingSession {
    private val running = AtomicBoolean(true)
    private val closed = AtomicBoolean(false)
    @Volatile private var powerDb = VoiceNote.SILENCE_DB
    @Volatile private var muxing = false
    private val worker = Thread(::loop, "peltetec-voice-rec").also { it.start() }

    override fun averagePowerDb(): Float = powerDb

    @Throws(ErrnoException::class)
    override fun finish(): ByteArray? {
        if (!stop()) return null
        return try {
            if (!muxing) null else {
                // The muxer writes the MP4 index on stop; only then is the file complete.
                muxer.stop()
                readAll()
            }
        } finally {
            close()
        }
    }

    override fun discard() {
        if (stop()) close()
    }

    /** Ends the capture and waits for the worker; false when the session was already ended. */
    private fun stop(): Boolean {
        if (closed.getAndSet(true)) return false
        running.set(false)
        worker.join(STOP_JOIN_MS)
        return true
    }

    private fun close() {
        runCatching { record.stop() }
        runCatching { record.release() }
        runCatching { codec.stop() }
        runCatching { codec.release() }
        runCatching { muxer.release() }
        // Truncate before closing so the recorded pages are dropped.
        runCatching { Os.ftruncate(fd, 0) }
        runCatching { Os.close(fd) }
        release()
    }

    private fun loop() {
        val pcm = ShortArray(FRAME_SAMPLES)
        val info = MediaCodec.BufferInfo()
        var track = -1
        var samples = 0L
        var inputEnded = false
        try {
            while (true) {
                if (!inputEnded) {
                    val index = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (index >= 0) {
                        val timeUs = samples * 1_000_000L / VoiceNote.SAMPLE_RATE
                        val n = if (running.get()) record.read(pcm, 0, pcm.size) else 0
                        if (n > 0) {
                            var sum = 0.0
                            for (i in 0 until n) sum += pcm[i].toDouble() * pcm[i]
                            powerDb = VoiceNote.powerDb(sum, n)
                            codec.getInputBuffer(index)!!.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, 0, n)
                            codec.queueInputBuffer(index, 0, n * 2, timeUs, 0)
                            samples += n
                        } else {
                            // Stopped, or the microphone failed: close the stream so the encoder
                            // flushes what it holds.
                            codec.queueInputBuffer(index, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        }
                    }
                }
                while (true) {
                    val out = codec.dequeueOutputBuffer(info, if (inputEnded) TIMEOUT_US else 0)
                    if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxing = true
                        continue
                    }
                    if (out < 0) break
                    val ended = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    // The codec config is already in the track's format.
                    if (track >= 0 && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out)!!, info)
                    }
                    codec.releaseOutputBuffer(out, false)
                    if (ended) return
                }
            }
        } catch (e: IllegalStateException) {
            // A failed codec or muxer ends the take; finish then finds what was written, or nothing.
        }
    }

    /** The whole memfd, read from offset 0; null if it is empty or too large. */
    @Throws(ErrnoException::class)
    private fun readAll(): ByteArray? {
        val size = Os.fstat(fd).st_size
        if (size <= 0 || size > MAX_BYTES) return null
        // The muxer shared this descriptor's offset, so reading starts with a rewind.
        Os.lseek(fd, 0, OsConstants.SEEK_SET)
        val buf = ByteArray(size.toInt())
        var off = 0
        while (off < buf.size) {
            val n = Os.read(fd, buf, off, buf.size - off)
            if (n <= 0) { buf.fill(0); return null }
            off += n
        }
        return buf
    }

    companion object {
        /** About 23 ms of audio per encoder input. */
        private const val FRAME_SAMPLES = 1024
        private const val TIMEOUT_US = 10_000L
        private const val STOP_JOIN_MS = 2_000L
        /** The send limit for a voice note; a minute at 64 kbit/s is about 480 KB. */
        private const val MAX_BYTES = 4_063_231L

        /** Opens the microphone and the encoder; null when either refuses. [release] is not run
         *  then: the caller still owns what it set up. */
        fun open(context: Context, release: () -> Unit): RecordingSession? {
            var fd: FileDescriptor? = null
            var record: AudioRecord? = null
            var codec: MediaCodec? = null
            var muxer: MediaMuxer? = null
            return try {
                fd = Os.memfd_create("peltetec-voice", OsConstants.MFD_CLOEXEC)
                val minBuffer = AudioRecord.getMinBufferSize(
                    VoiceNote.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                )
                record = AudioRecord.Builder()
                    .setContext(context)
                    .setAudioSource(MediaRecorder.AudioSource.MIC)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setSampleRate(VoiceNote.SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build(),
                    )
                    .setBufferSizeInBytes(maxOf(minBuffer, FRAME_SAMPLES * 2 * 4))
                    .build()
                if (record.state != AudioRecord.STATE_INITIALIZED) error("microphone did not open")
                val format = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, VoiceNote.SAMPLE_RATE, VoiceNote.CHANNELS,
                ).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, VoiceNote.BIT_RATE)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_SAMPLES * 2)
                }
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                muxer = MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                codec.start()
                record.startRecording()
                AacSession(record, codec, muxer, fd, release)
            } catch (e: Exception) {
                runCatching { record?.release() }
                runCatching { codec?.release() }
                runCatching { muxer?.release() }
                fd?.let { d -> runCatching { Os.close(d) } }
                null
            }
        }
    }
}
