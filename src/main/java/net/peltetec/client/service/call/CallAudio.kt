package net.peltetec.client.service.call

import android.os.Process
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong
import net.peltetec.client.core.CoreApi
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Ponte de áudio da chamada. A cada quadro PCM lido de [AudioIo]: empurra no núcleo,
 * puxa do núcleo o próximo quadro e o escreve de volta em [AudioIo].
 *
 * Um único worker, um iniciar, um parar (sem reinício após parar).
 */
class CallAudio(
    private val core: CoreApi,
    private val io: AudioIo = AndroidAudioIo(),
) {
    private val count = AtomicLong(0)

    @Volatile
    var running = false
        private set
    @Volatile
    private var stopped = false
    private var thread: Thread? = null

    /** Entrada e saída de PCM da chamada. */
    interface AudioIo {
        /** Abre a entrada e a saída de áudio. `false` se o áudio não puder ser iniciado. */
        fun start(): Boolean

        /** Lê o próximo quadro de [CallAudio.FRAME] amostras. < 0 em erro. */
        fun read(buf: ShortArray): Int

        /** Envia [buf] para reprodução. */
        fun write(buf: ShortArray): Int

        /** Libera a entrada e a saída de áudio. */
        fun stop()
    }

    fun frames(): Long = count.get()

    fun start() {
        synchronized(this) {
            // Once stop has run, start is a no-op for good.
            if (running || stopped) return
            running = true
            thread = Thread(::loop, "peltetec-call-audio").also { it.start() }
        }
    }

    private fun loop() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        // turn is shared by every instance, so a new worker waits, in fair order, until the
        // previous worker has fully released its AudioIo.
        turn.acquireUninterruptibly()
        try {
            run()
        } finally {
            turn.release()
        }
    }

    private fun run() {
        // stop may have run while this worker waited for its turn.
        if (!running) return
        if (!io.start()) {
            RLog.w(LogEvent.CALL_AUDIO_FAILED)
            running = false
            // stop still runs after a failed start, to release anything half opened.
            io.stop()
            return
        }

        val capture = ShortArray(FRAME)
        val toSpeaker = ShortArray(FRAME)
        try {
            while (running) {
                val read = io.read(capture)
                if (read < 0) {
                    RLog.w(LogEvent.CALL_AUDIO_FAILED)
                    running = false
                    break
                }
                // Quadros incompletos são ignorados.
                if (read != FRAME) continue
                core.callPushPcm(capture)
                core.callPullPcm(toSpeaker)
                if (io.write(toSpeaker) < 0) {
                    RLog.w(LogEvent.CALL_AUDIO_FAILED)
                    running = false
                    break
                }
                // Only full frames that made it to the speaker are counted.
                count.incrementAndGet()
            }
        } finally {
            io.stop()
        }
    }

    /**
     * Para o worker de vez (sem reinício) e espera por ele até [STOP_JOIN_MS].
     */
    fun stop() {
        var t: Thread?
        synchronized(this) {
            stopped = true
            running = false
            // Clearing thread under the lock means a repeated stop joins nothing.
            t = thread.also { thread = null }
        }
        // The wait is capped at STOP_JOIN_MS. A worker stuck in read can outlive stop and still
        // hold turn.
        t?.takeIf { it.isAlive }?.join(STOP_JOIN_MS)
    }

    companion object {
        /** Amostras por quadro de áudio. */
        const val FRAME = 960
        private const val STOP_JOIN_MS = 2000L

        /** Só um worker de áudio roda por vez, em ordem justa. */
        private val turn = Semaphore(1, /* fair = */ true)
    }
}
