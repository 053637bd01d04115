/*
 * Tests how VoiceRecorder treats a take that ends early, with a fake RecorderEngine whose start
 * returns a Session that records whether it was discarded. In one test the cancel comes from
 * inside the engine's start, before the recorder holds the session; in the other the engine's
 * interruption callback fires after start has succeeded. Both expect the session discarded and
 * finish() to give null. The clock is fixed at 0.
 */
package net.peltetec.client.service.media

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The recorder's token rules: a take that is cancelled or cut off leaves no bytes and no open mic. */
class VoiceRecorderTest {
    /**
     * finish would give three bytes, so a non-null finish() would mean the take was kept.
     */
    private class Session : RecordingSession {
        var discarded = false
        override fun averagePowerDb() = -20f
        override fun finish(): ByteArray = byteArrayOf(1, 2, 3)
        override fun discard() { discarded = true }
    }

    /**
     * The recorder's coroutines run here, and the scope is cancelled after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun stop() = scope.cancel()

    @Test
    fun cancelledWhileTheMicOpensLeavesNothing() = runBlocking {
        val session = Session()
        lateinit var recorder: VoiceRecorder
        // The hold ends while the engine is still opening the microphone.
        recorder = VoiceRecorder(object : RecorderEngine {
            override fun start(onInterrupted: () -> Unit): RecordingSession {
                // cancel() runs before start() returns its session, so the recorder has to drop
                // what comes back.
                recorder.cancel()
                return session
            }
        }, scope, clock = { 0L })

        // start reports false, and the late session is discarded rather than left open.
        assertFalse(recorder.start())
        assertTrue(session.discarded)
        assertNull(recorder.finish())
    }

    @Test
    fun interruptedTakeIsDroppedAndReported() = runBlocking {
        val session = Session()
        var interrupt: () -> Unit = {}
        val recorder = VoiceRecorder(object : RecorderEngine {
            override fun start(onInterrupted: () -> Unit): RecordingSession {
                interrupt = onInterrupted
                return session
            }
        }, scope, clock = { 0L })

        assertTrue(recorder.start())
        interrupt()
        // The report may come later, so the test waits up to 5 s for the first true.
        withTimeout(5_000) { recorder.interrupted.first { it } }
        assertTrue(session.discarded)
        assertNull(recorder.finish())
    }
}
