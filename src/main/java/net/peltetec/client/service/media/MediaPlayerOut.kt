package net.peltetec.client.service.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

/**
 * [AudioOut] on the platform's MediaPlayer, reading the clip straight from its bytes through
 * [ByteArrayMediaSource], so no copy of the voice note is written to a file. The bytes stay the
 * caller's, who zeroes them after [release].
 */
internal class MediaPlayerOut(private val context: Context) : AudioOut {
    private var player: MediaPlayer? = null

    override fun start(data: ByteArray, onEnd: () -> Unit): Boolean {
        val p = MediaPlayer(context)
        player = p
        return try {
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            p.setDataSource(ByteArrayMediaSource(data))
            p.setOnCompletionListener { onEnd() }
            // The clip is in memory, so preparing it in place is quick.
            p.prepare()
            p.start()
            true
        } catch (e: Exception) {
            release()
            false
        }
    }

    override fun progress(): Float {
        val p = player ?: return 0f
        return try {
            val duration = p.duration
            if (duration <= 0) 0f else (p.currentPosition.toFloat() / duration).coerceIn(0f, 1f)
        } catch (e: IllegalStateException) {
            0f
        }
    }

    override fun seekTo(fraction: Float) {
        val p = player ?: return
        p.seekTo((p.duration * fraction.coerceIn(0f, 1f)).toLong(), MediaPlayer.SEEK_CLOSEST)
    }

    override fun pause() {
        player?.takeIf { it.isPlaying }?.pause()
    }

    override fun resume() {
        player?.start()
    }

    /** Idempotent: a second release finds no player. */
    override fun release() {
        val p = player ?: return
        player = null
        p.setOnCompletionListener(null)
        runCatching { p.release() }
    }
}
