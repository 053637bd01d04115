/*
 * Checks the contact card text round trip: payload writes a card, parse turns text into a raw card
 * or null, and validate returns CardCheck.Ok with the validated fields or Refused with a Problem.
 * The check helper maps a null parse to DAMAGED_CODE and passes validate two stub verifiers, so
 * cards pass or fail only on format, version and duplicates.
 */
package net.peltetec.client.model

import net.peltetec.client.service.DevicePin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The contact card that "add a contact" reads: written by payload, read back by parse + validate. */
class ContactCardTest {
    /**
     * Each key is 64 hex characters, i.e. 32 bytes.
     */
    private val ik = "ab".repeat(32)
    private val ak = "cd".repeat(32)
    private val kem = "0f".repeat(ContactCard.KEM_KEY_LENGTH)
    private val sig = "11".repeat(64)
    private val pin = DevicePin("ef".repeat(32), true, "22".repeat(64))

    private fun check(text: String, known: Collection<String> = emptyList()): CardCheck {
        val raw = ContactCard.parse(text) ?: return CardCheck.Refused(ContactCard.Problem.DAMAGED_CODE)
        // The first verifier accepts only the fixed kem and sig values; the second accepts
        // everything.
        return ContactCard.validate(raw, null, known, emptyMap(), { _, _, k, s -> k == kem && s == sig }, { _, _, _, _ -> true })
    }

    @Test
    fun payloadReadsBackWhole() {
        // The identity key goes in uppercase and comes back lowercase in Validated.
        val text = ContactCard.payload("Ada", ik.uppercase(), ak, kem, sig, keyVersion = 2, deviceKey = pin)
        assertEquals(
            CardCheck.Ok(ContactCard.Validated("Ada", ik, ak, 2, pin, kem, sig)),
            check(text),
        )
    }

    @Test
    fun malformedCardsAreRefused() {
        val good = ContactCard.payload("Ada", ik, ak, kem, sig)
        assertNull(ContactCard.parse("not a card"))
        // Renaming the bs field yields DAMAGED_CODE whether parse returns null or validate refuses
        // it.
        assertEquals(CardCheck.Refused(ContactCard.Problem.DAMAGED_CODE), check(good.replace(""","bs":"""", ""","bx":"""")))
        // Dropping two hex characters leaves a 31-byte identity key.
        assertEquals(CardCheck.Refused(ContactCard.Problem.BAD_IDENTITY_KEY), check(good.replace(ik, ik.dropLast(2))))
        // payload writes "v":3, so 2 is refused as outdated and 4 as newer.
        assertEquals(CardCheck.Refused(ContactCard.Problem.OUTDATED_CODE), check(good.replace(""""v":3""", """"v":2""")))
        assertEquals(CardCheck.Refused(ContactCard.Problem.NEWER_CODE), check(good.replace(""""v":3""", """"v":4""")))
        // The known key is uppercase while the card's is lowercase, so the duplicate check ignores
        // case.
        assertEquals(CardCheck.Refused(ContactCard.Problem.DUPLICATE), check(good, known = listOf(ik.uppercase())))
    }
}
