/*
 * Opens a 48 kHz mono 16-bit microphone recorder and speaker track as a pair, moves blocking
 * sample buffers through them, and releases both together. The two nullable fields tie their
 * lifetimes together: read and write return -1 until start succeeds and after stop. Any failure
 * inside start calls stop, so a failed start leaves nothing open.
 */
package net.peltetec.client.service.call

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder

/**
 * The real [CallAudio.AudioIo]: microphone capture + speaker playback via AudioRecord/AudioTrack at
 * 48 kHz mono, 16-bit PCM. Capture uses the VOICE_COMMUNICATION source; playback uses voice-communication
 * attributes in low-latency streaming mode.
 */
class AndroidAudioIo : CallAudio.AudioIo {
    private var rec: AudioRecord? = null
    private var track: AudioTrack? = null

    override fun start(): Boolean {
        val inFmt = AudioFormat.Builder().setSampleRate(48000)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val outFmt = AudioFormat.Builder().setSampleRate(48000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        return try {
            // Buffers hold at least 3840 bytes (40 ms of 48 kHz mono 16-bit audio).
            val r = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)   // system AEC/NS/AGC pre-processing
                .setAudioFormat(inFmt)
                .setBufferSizeInBytes(maxOf(3840, AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .build()
            // Stored before the track is built so that, if building the track throws, the catch
            // block's stop still releases this recorder.
            rec = r
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                )
                .setAudioFormat(outFmt)
                .setBufferSizeInBytes(maxOf(3840, AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
            track = t
            // A builder can return an object that failed to initialize; both must be ready,
            // otherwise both are released and start reports false.
            if (r.state != AudioRecord.STATE_INITIALIZED || t.state != AudioTrack.STATE_INITIALIZED) { stop(); return false }
            r.startRecording(); t.play(); true
        } catch (e: RuntimeException) { stop(); false }   // e.g. SecurityException if mic permission not granted
    }

    /**
     * Returns the number of samples read, or AudioRecord's negative error code.
     */
    override fun read(buf: ShortArray): Int = rec?.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING) ?: -1

    override fun write(buf: ShortArray): Int = track?.write(buf, 0, buf.size, AudioTrack.WRITE_BLOCKING) ?: -1

    override fun stop() {
        // stop can throw on an object that never started, so it is wrapped; release still runs
        // either way.
        rec?.let { runCatching { it.stop() }; it.release() }
        track?.let { runCatching { it.stop() }; it.release() }
        // Clearing both fields makes a repeated stop do nothing and sends later reads and writes
        // to -1.
        rec = null; track = null
    }
}
