/*
 * Exercises RequestService, which keeps knocks from core Request events until they are accepted
 * into contacts or deleted, and which checks scanned card text and saves it as a contact. Each
 * test starts from an empty database built by Stores, over a fake core that pins keys, accepts any
 * card bundle and reports no key state for a peer. The tests follow one knock from upsert to
 * accept or delete, and one card from check to saveCard.
 */
package net.peltetec.client.service

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.PeerKeyState
import net.peltetec.client.core.PinResult
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.db.ContactEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Cards scanned and saved, knocks received, accepted and ignored. */
// PelteTecApplication builds the whole AppGraph; these tests build only the stores.
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class RequestServiceTest {
    /**
     * verifyCardBundle returning true lets check() take the card without a real signature check,
     * and peerKeyState answers NONE for every peer.
     */
    private val s = Stores(mapOf(
        "pinPeerKey" to { _ -> PinResult.OK },
        "verifyCardBundle" to { _ -> true },
        "peerKeyState" to { _ -> PeerKeyState.NONE },
    ))
    private val requests = RequestService(s.db, s.core, s.contacts, s.messages, s.sealer, s.purge)
    private val ik = "ab".repeat(32)
    /**
     * Hour 100 in milliseconds, 360,000,000; the knock's own time is 5 s before it.
     */
    private val now = 100L * 3_600_000L
    private val introId = "0f".repeat(16)
    private val knock = CoreEvent.Request(ik, "cd".repeat(32), "", 99, introId, "hello", now - 5_000, 0)

    @Test
    fun acceptingARequestKeepsItsIntroOnTheNewContact() = runBlocking {
        // upsert returns true when the knock is taken.
        assertTrue(requests.upsert(knock, now))
        val accepted = requests.accept(ik, "Ada") as AcceptResult.Accepted
        val intro = s.messages.list(accepted.contact.id).single()
        assertEquals("hello", intro.text)
        assertEquals(introId, intro.remoteId)
        assertEquals(MessageKind.TEXT, intro.kind)
        assertFalse(intro.isFromMe)
        assertFalse(requests.has(ik))
    }

    @Test
    fun aKnockFromAContactWithoutKeysIsKeptAndAcceptingCompletesThatContact() = runBlocking {
        // A row with this identity but an empty key; the knock is still taken, and accepting fills
        // in that same row rather than adding a second one.
        val keyless = ContactEntity.new("c1", "Ada", ik, "", now)
        s.db.contacts().insert(keyless)
        assertTrue(requests.upsert(knock, now))
        val accepted = requests.accept(ik, "Ada") as AcceptResult.Accepted
        assertEquals(keyless.id, accepted.contact.id)
        assertEquals(knock.agreement, s.contacts.byIdentity(ik)!!.agreementKey)
    }

    @Test
    fun anIgnoredKnockIsNotTakenAgainUntilANewerOne() = runBlocking {
        assertTrue(requests.upsert(knock, now))
        assertEquals(null, requests.delete(ik))
        // After delete the same knock is refused, while a copy with issuedHour 100 is taken again.
        assertFalse(requests.upsert(knock, now))
        assertTrue(requests.upsert(knock.copy(issuedHour = 100), now))
    }

    @Test
    fun aScannedCardIsCheckedThenSavedAsAContact() = runBlocking {
        // KEM_KEY_LENGTH repeats of one two-character pair, giving a key of the card's expected
        // size.
        val kem = "0f".repeat(ContactCard.KEM_KEY_LENGTH)
        val text = ContactCard.payload("Bo", ik, "cd".repeat(32), kem, "11".repeat(64), keyVersion = 1, deviceKey = null)
        val card = (requests.check(text) as ScanOutcome.Save).card
        val saved = (requests.saveCard(card, CardSource.SCAN) as SaveResult.Saved).contact
        // The saved row keeps the card's name, KEM key and signature, and records its key source
        // as exchanged.
        assertEquals(listOf("Bo", kem, "11".repeat(64), "exchanged"),
            s.contacts.byIdentity(ik)!!.run { listOf(displayName, kemKey, cardSignature, keySource) })
        // The same text now checks as a duplicate, and the identity still leads to the one saved
        // row.
        assertEquals(ScanOutcome.Duplicate, requests.check(text))
        assertEquals(saved.id, s.contacts.byIdentity(ik)!!.id)
    }
}
