/*
 * Drives DisappearingMessages over the stores that Stores builds and a settable clock, checking
 * that only a message sent with a timer gets an expiry and is purged after it, and that a timer
 * change updates TimerStore and writes a TIMER message line. Every collaborator reads state the
 * test can see: messages and timers live in the Stores context, and now returns the current value
 * of clock on each call.
 */
package net.peltetec.client.service

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.model.MessageKind
import net.peltetec.client.service.storage.MediaFiles
import net.peltetec.client.service.storage.ShareTemp
import net.peltetec.client.service.storage.SharedPrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Disappearing timers and the expiry of sent messages. */
// PelteTecApplication builds the whole AppGraph; these tests build only the stores.
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class DisappearingMessagesTest {
    private val s = Stores()
    /**
     * Time in milliseconds; changing this var moves the time DisappearingMessages sees.
     */
    private var clock = 1_000_000L
    private val dm = DisappearingMessages(
        messagesOf = { s.messages },
        timers = TimerStore(SharedPrefsStore(s.context.getSharedPreferences("timers", 0))),
        mediaOf = { MediaFiles(File(s.context.filesDir, "media")) },
        memory = MediaMemory(),
        shareTemp = ShareTemp(File(s.context.cacheDir, "share")) { it },
        forgetInCore = {},
        now = { clock },
    )

    @Test
    fun aSendWithTheTimerOffNeverExpiresOneWithATimerDoes() = runBlocking {
        val c = s.contact("ab".repeat(32))
        val plain = s.messages.insertOutgoing(c.id, "plain", clock)
        val timed = s.messages.insertOutgoing(c.id, "timed", clock, expireSecs = 300)
        for (m in listOf(plain, timed)) {
            // Both calls are made for each message, so the only difference between the two is
            // expireSecs.
            dm.firstSendAccepted(m.id, m.expireSecs)
            dm.handedOver(m.id)
        }
        assertNull(s.messages.byId(plain.id)!!.expiresAt)
        // The expiry counts from the clock at send: 1_000_000 + 300 × 1000 = 1_300_000 ms.
        assertEquals(clock + 300_000, s.messages.byId(timed.id)!!.expiresAt)
        // Purging 1 ms past that expiry removes only the timed message and returns the ids of the
        // contacts it touched.
        assertEquals(setOf(c.id), dm.purgeExpired(clock + 300_001))
        assertEquals(listOf("plain"), s.messages.list(c.id).map { it.text })
    }

    @Test
    fun aTimerChangeSetsTheTimerAndWritesItsLine() = runBlocking {
        val c = s.contact("ab".repeat(32))
        // 3_600 seconds is read back as the ONE_HOUR timer.
        dm.timerChanged(c.id, "Ada", 3_600, byMe = false)
        assertEquals(DisappearingTimer.ONE_HOUR, dm.timers.timer(c.id))
        assertEquals(MessageKind.TIMER, s.messages.list(c.id).single().kind)
    }
}
