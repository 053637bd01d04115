// Stand-in for the phone's microphone and AAC encoder, set up on Robolectric's own (the host's
// part: a test or the launcher calls install() once Robolectric runs). Robolectric's microphone
// answers every read at once, so a take would hold far more audio than the time it lasted; here
// it gives silence at the rate it was opened with, as a quiet room would. Robolectric's encoder
// takes 512 bytes at a time, less than an AAC frame of 16-bit PCM (1024 samples); here it takes a
// frame. Left out: sound (the microphone hears nothing) and AAC itself: the encoder passes the
// PCM on as it is, as the core's stand-in does with call audio.
package net.peltetec.client.stubs

import android.media.MediaFormat
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec

object VoiceDevices {
    /** Bytes in one AAC frame of 16-bit mono PCM. */
    private const val FRAME_BYTES = 1024 * 2

    fun install() {
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    // The samples arrive as time passes.
                    Thread.sleep(sizeInShorts / record.channelCount * 1000L / record.sampleRate)
                    audioData.fill(0, offsetInShorts, offsetInShorts + sizeInShorts)
                    return sizeInShorts
                }
            }
        }
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES) { input, output -> output.put(input) },
        )
    }
}
