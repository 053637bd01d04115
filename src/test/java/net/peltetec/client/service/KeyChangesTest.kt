/*
 * Checks that a peer's key rotation moves the stored contact to the new identity key and fails a
 * message still queued under the old one. KeyChanges reads the contacts and messages through
 * lambdas over the same Stores instance, so the handler and the assertions see one database.
 */
package net.peltetec.client.service

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.PinResult
import net.peltetec.client.model.MessageStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A peer's key rotation. */
// PelteTecApplication builds the whole AppGraph; these tests build only the stores.
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class KeyChangesTest {
    /**
     * Only pinPeerKey is answered, with OK, so pinning the rotated key succeeds; every other core
     * call gets the proxy's defaults.
     */
    private val s = Stores(mapOf("pinPeerKey" to { _ -> PinResult.OK }))
    private val keys = KeyChanges(
        s.core, { s.contacts }, { s.messages }, { null }, { _, _, _ -> },
        sendScope = CoroutineScope(Dispatchers.IO),
    )

    @Test
    fun aRotationMovesTheContactAndFailsWhatWasQueuedUnderTheOldKey() = runBlocking {
        val c = s.contact("ab".repeat(32))
        val queued = s.messages.insertOutgoing(c.id, "still queued", 2_000)
        // The first key matches the contact's identity and the second is the one it must carry
        // afterwards, as the next assertion checks.
        keys.onEvent(CoreEvent.PeerRotated("ab".repeat(32), "ef".repeat(32), "12".repeat(32), "", 1))
        assertEquals("ef".repeat(32), s.contacts.byId(c.id)!!.identityKey)
        val failed = s.messages.byId(queued.id)!!
        assertEquals(MessageStatus.FAILED, failed.status)
        // The row has to leave the queue as well as turn FAILED.
        assertFalse(failed.queued)
    }
}
