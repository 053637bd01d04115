package net.peltetec.client.service.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * Microphone recording engine. Needs the RECORD_AUDIO permission and holds
 * AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE while recording. Losing focus reports an interruption.
 * Focus is abandoned through the release callback handed to the session, or right away when
 * no session could be opened.
 */
internal class AacRecorderEngine(private val context: Context) : RecorderEngine {

    /**
     * Returns null when the permission is missing, focus is refused, or no session opens. On
     * success the session owns the focus.
     */
    override fun start(onInterrupted: () -> Unit): RecordingSession? {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return null

        val audioManager = context.getSystemService(AudioManager::class.java)
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener { change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    change == AudioManager.AUDIOFOCUS_LOSS
                ) {
                    // Only transient and permanent loss interrupt. A duck-only loss is not in this
                    // check and leaves recording running.
                    onInterrupted()
                }
            }
            .build()
        // Focus was never granted here, so there is nothing to abandon.
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return null
        }

        // Abandon failures are swallowed, so the release callback handed to the session never
        // throws.
        val abandonFocus: () -> Unit = { runCatching { audioManager.abandonAudioFocusRequest(focusRequest) } }
        val session = AacSession.open(context, abandonFocus)
        if (session == null) {
            // Focus was already granted but no session will own it: release it here.
            abandonFocus()
        }
        return session
    }
}
