package net.peltetec.client.service.media

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Records one voice note at a time from [engine].
 *
 * Every [start] and every [cancel], [finish] or interruption takes a new token; a session the
 * engine hands back for a token that is no longer current (the hold was cancelled while the
 * microphone was opening) is discarded at once, so a late start never leaves the microphone on.
 * While a take runs, [elapsedMs] and [levels] advance every [VoiceNote.LEVEL_INTERVAL_MS]; at
 * [VoiceNote.MAX_DURATION_MS] the take is finished by itself and [finish] returns its bytes.
 */
class VoiceRecorder(
    internal val engine: RecorderEngine,
    internal val scope: CoroutineScope,
    internal val clock: () -> Long = elapsedRealtimeClock,
) {
    /** The take in progress: its session, when it started on [clock], and the token of its start. */
    class Active internal constructor(
        val session: RecordingSession,
        val startedAt: Long,
        val token: Long,
    )

    /** Guarded by this object's monitor, like [token] and [atLimit]. */
    internal var active: Active? = null
    private var token = 0L
    /** The bytes of a take the limit finished, until [finish] or [cancel] takes them. */
    private var atLimit: CompletableDeferred<ByteArray?>? = null
    private var ticker: Job? = null

    internal val _elapsedMs = MutableStateFlow(0L)
    val elapsedMs: StateFlow<Long> = _elapsedMs

    internal val _levels = MutableStateFlow<List<Float>>(emptyList())
    val levels: StateFlow<List<Float>> = _levels

    private val _interrupted = MutableStateFlow(false)
    /** True once the running take was cut off from outside (another app took the microphone). */
    val interrupted: StateFlow<Boolean> = _interrupted

    /** Opens the microphone; false when it can't, or when the take was cancelled meanwhile. */
    suspend fun start(): Boolean {
        val mine = synchronized(this) {
            if (active != null) return false
            ++token
        }
        _elapsedMs.value = 0L
        _levels.value = emptyList()
        _interrupted.value = false
        // The engine may report an interruption before it even returns the session.
        val opened = Ref.ObjectRef<RecordingSession?>()
        val session = withContext(Dispatchers.IO) {
            startRecordingEngine(this@VoiceRecorder) {
                scope.launch { interruptAfterStart(this@VoiceRecorder, mine, opened) }
            }
        } ?: return false
        opened.element = session
        val take = synchronized(this) {
            if (token != mine) null else Active(session, clock(), mine).also { active = it }
        }
        if (take == null) {
            discardStartedSession(session)
            return false
        }
        ticker = scope.launch { tickElapsed(this@VoiceRecorder, take) }
        return true
    }

    /** Ends the take and returns its bytes; null when nothing was recorded. */
    suspend fun finish(): ByteArray? {
        val (take, limit) = synchronized(this) {
            token++
            (active to atLimit).also { active = null; atLimit = null }
        }
        ticker?.cancel()
        if (take != null) return withContext(Dispatchers.IO) { finishRecording(take) }
        return limit?.await()
    }

    /** Drops the take, or the one still starting, without bytes. Safe to call at any time. */
    fun cancel() {
        val (take, limit) = synchronized(this) {
            token++
            (active to atLimit).also { active = null; atLimit = null }
        }
        ticker?.cancel()
        // Undispatched, so the microphone is given back before this returns, even when the
        // scope is being shut down.
        if (take != null) scope.launch(start = CoroutineStart.UNDISPATCHED) { discardOnCancel(take) }
        limit?.let { scope.launch { it.await()?.fill(0) } }
    }

    /** The take of [token] was cut off from outside; it is dropped and the UI told. */
    internal suspend fun interrupt(token: Long, session: () -> RecordingSession?) {
        val take = synchronized(this) {
            // A later take, or one already ended, is not this interruption's.
            if (this.token != token) return
            this.token++
            active.also { active = null }
        }
        ticker?.cancel()
        // Still starting: the session the engine already handed back, if any, is dropped here;
        // one that comes later is dropped by start.
        if (take != null) discardCancelledSession(take) else session()?.let { discardItSession(it) }
        _interrupted.value = true
    }

    /** The take reached [VoiceNote.MAX_DURATION_MS]: its bytes wait for [finish]. */
    internal suspend fun finishAtLimit(active: Active) {
        val bytes = CompletableDeferred<ByteArray?>()
        synchronized(this) {
            if (this.active !== active) return
            this.active = null
            token++
            atLimit = bytes
        }
        bytes.complete(withContext(Dispatchers.IO) { finishRecording(active) })
    }
}
