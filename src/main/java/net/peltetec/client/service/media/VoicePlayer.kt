/*
 * Plays one voice clip at a time through an AudioOut created per clip, and publishes the playing
 * id, the play state and the progress as state flows. play toggles pause or resume when the same
 * clip is already loaded; otherwise it stops the current clip and starts a new one. stop releases
 * the output and zeroes the held audio bytes. A ticker coroutine polls progress while its output
 * stays current. The wipeOwed and isCurrent checks can end playback before it starts or resumes.
 */
package net.peltetec.client.service.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VoicePlayer(
    private val scope: CoroutineScope,
    private val newOut: () -> AudioOut,
    private val isCurrent: (recipientKey: String, generation: Long) -> Boolean = { _, _ -> true },
    private val wipeOwed: () -> Boolean = { false },
) {
    private val _playingId = MutableStateFlow<String?>(null)
    val playingId: StateFlow<String?> = _playingId

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress

    private var out: AudioOut? = null
    // Audio data in use; zeroed once playback ends.
    private var bytes: ByteArray? = null
    private var ticker: Job? = null

    fun play(
        id: String,
        data: ByteArray,
        readAtGeneration: Long,
    ) {
        // When the same clip is already loaded, the new copy of data is not needed, so it is
        // zeroed. The call then pauses if playing; otherwise it stops if a wipe is owed or the
        // generation is stale, and resumes if not.
        if (_playingId.value == id && out != null) {
            data.fill(0)
            if (_isPlaying.value) pause() else if (wipeOwed() || !isCurrent(id, readAtGeneration)) stop() else resume()
            return
        }
        stop()
        if (wipeOwed() || !isCurrent(id, readAtGeneration)) {
            data.fill(0)
            return
        }
        val o = newOut()
        // A throw from start is treated like a false return: the output is released and data is
        // zeroed, and no state is changed.
        val started = try {
            // The completion callback stops playback only while o is still the active output, so a
            // late callback from a replaced clip cannot end the newer one.
            o.start(data) { if (out === o) stop() }
        } catch (_: Exception) {
            false
        }
        if (!started) {
            o.release()
            data.fill(0)
            return
        }
        out = o
        bytes = data
        _playingId.value = id
        _isPlaying.value = true
        _progress.value = 0f
        tick(o)
    }

    fun pause() {
        out?.pause()
        _isPlaying.value = false
        ticker?.cancel()
        ticker = null
    }

    fun seekTo(fraction: Float) {
        val o = out ?: return
        // The fraction is clamped, so 1.3 seeks to 1.0. Progress is still set even if the seek
        // throws.
        val f = fraction.coerceIn(0f, 1f)
        runCatching { o.seekTo(f) }
        _progress.value = f
    }

    fun resume() {
        val o = out ?: return
        if (_isPlaying.value) return
        if (wipeOwed()) {
            stop()
            return
        }
        o.resume()
        _isPlaying.value = true
        tick(o)
    }

    fun stop() {
        ticker?.cancel()
        ticker = null
        out?.release()
        out = null
        bytes?.fill(0)
        bytes = null
        _playingId.value = null
        _isPlaying.value = false
        _progress.value = 0f
    }

    fun stopIf(id: String) {
        if (_playingId.value == id) stop()
    }

    private fun tick(o: AudioOut) {
        ticker?.cancel()
        ticker = scope.launch {
            // The identity check ends the loop once stop or a new play replaces out. It is checked
            // again after the delay because out may change while the loop is suspended.
            while (isActive && out === o) {
                delay(TICK_MS)
                if (out !== o) break
                _progress.value = o.progress()
            }
        }
    }

    private companion object {
        /**
         * A 50 ms interval gives about 20 progress updates per second.
         */
        const val TICK_MS = 50L
    }
}
