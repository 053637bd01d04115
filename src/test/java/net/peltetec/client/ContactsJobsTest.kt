package net.peltetec.client

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.model.BackgroundCopy
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.ContactInfoCopy
import net.peltetec.client.model.RequestCopy
import net.peltetec.client.model.SafetyNumberCopy
import net.peltetec.client.model.SafetyNumberFormat
import net.peltetec.client.ui.MainTab
import net.peltetec.client.ui.qr.QrDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Contacts between two phones, from MainActivity: my code, adding by a pasted card, requests
 * (accept, ignore, block, unblock), contact info and safety numbers.
 */
// Native graphics and a dense screen, so a code on screen can be read back from its pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w412dp-h915dp-xxhdpi")
class ContactsJobsTest : AppHarness() {
    /**
     * Onboarded as Ada. The compose rule runs the screens' coroutines unconfined: one back from
     * Dispatchers.IO goes on on that IO thread, where a phone's is back on the main thread. These
     * screens close or open another after a save, which then must not fail lifecycle's main-thread
     * check (from here on only: onboarding runs as the rule has it).
     */
    private fun onboardAda() {
        onboard("Ada")
        // The background intro answered, so its dialog isn't drawn over a screen read later.
        tap(BackgroundCopy.introKeepOff)
        ArchTaskExecutor.getInstance().setDelegate(AnyThreadIsMain)
    }

    @After
    fun mainThreadChecked() = ArchTaskExecutor.getInstance().setDelegate(null)

    private fun openTab(tab: MainTab) {
        compose.onNodeWithTag(tab.tag).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    private fun clip(): String? = ApplicationProvider.getApplicationContext<android.content.Context>()
        .getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * The text of the QR code described as [description], read from the window's pixels once the
     * code is drawn there.
     */
    private fun shownCode(description: String): String? {
        var text: String? = null
        waitFor {
            val nodes = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes()
            text = nodes.firstOrNull()?.let { decodeAt(it.boundsInWindow) }
            text != null
        }
        return text
    }

    private fun decodeAt(at: Rect): String? {
        lateinit var window: Bitmap
        compose.activityRule.scenario.onActivity {
            val view = it.window.decorView
            window = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(window))
        }
        val code = Bitmap.createBitmap(window, at.left.toInt(), at.top.toInt(), at.width.toInt(), at.height.toInt())
        val pixels = IntArray(code.width * code.height)
        code.getPixels(pixels, 0, code.width, 0, 0, code.width, code.height)
        val luminance = ByteArray(pixels.size) { ((pixels[it] shr 8) and 0xFF).toByte() }
        // Read as drawn, module by module, when the code fills the crop; else as a camera would:
        // the app's QrDecoder misses about one in ten of these dense codes drawn at this size.
        val source = PlanarYUVLuminanceSource(luminance, code.width, code.height, 0, 0, code.width, code.height, false)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.PURE_BARCODE to true)).text
        } catch (_: ReaderException) {
            QrDecoder.decode(luminance, code.width, code.height)
        }
    }

    /** Contacts → Add Contact → Paste JSON: pastes [card] into the code field and reads it. */
    private fun pasteCard(card: String) {
        openTab(MainTab.Contacts)
        compose.onNodeWithContentDescription("Add Contact").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        tap("Paste JSON")
        paste(card)
        compose.onNode(hasSetTextAction()).performSemanticsAction(SemanticsActions.PasteText)
        settle()
        tap("Parse JSON")
    }

    /** Adds [peer] as a contact by pasting its card and saving it under the name it offers. */
    private fun addContactByPaste(peer: Peer) {
        pasteCard(peer.card)
        waitForText(peer.identity)
        tap("Save")
        // The screen closes once the contact is saved, back to the list that now holds it.
        waitForText(ContactCard.preview(peer.identity))
    }

    /** [peer] knocks with [intro]; the app shows the request under Chats → Requests, opened. Returns the intro's id. */
    private fun openRequestFrom(peer: Peer, intro: String): String {
        val id = peer.engine.setIntro(graph.settings.ownIdentityKey!!, intro)
        waitForText(RequestCopy.requestsRow)
        tap(RequestCopy.requestsRow)
        waitForText(intro)
        tap(intro)
        waitForText(RequestCopy.accept)
        return id
    }

    private fun contactOf(peer: Peer) = runBlocking { graph.contacts.byIdentity(peer.identity) }

    @Test
    fun myCodeIsShownAsAQrCodeAndCopied() {
        onboardAda()
        openTab(MainTab.Settings)
        tap("Show QR Code")
        val shown = shownCode("Your QR code")
        tap("Copy card code")
        assertEquals(shown, clip())
        // It is this phone's card, as another phone reads it.
        assertEquals(graph.settings.ownIdentityKey, ContactCard.parse(shown!!)?.identityKey)
    }

    @Test
    fun aPastedCardAddsTheContactAndKnocksOnTheirPhone() {
        onboardAda()
        val bo = peer("Bo")
        addContactByPaste(bo)
        compose.onNodeWithText("Bo").assertExists()
        // Saving asked for a circuit: Bo's phone gets Ada's request.
        waitFor { bo.events.any { it is CoreEvent.Request && it.identity == graph.settings.ownIdentityKey } }
    }

    @Test
    fun aCodeThatIsNotAGoodCardIsRefusedWithItsReason() {
        onboardAda()
        val bo = peer("Bo")
        pasteCard("hello")
        waitForText("Could not parse contact data. Please check the pasted code.")
        tap("Cancel")
        // A card of an older format says so.
        pasteCard(bo.card.replace("\"v\":3", "\"v\":2"))
        tap("Save")
        waitForText(ContactCard.Problem.OUTDATED_CODE.message)
        tap("Cancel")
        // Keys that the card's signature doesn't cover: another phone's agreement key.
        val cy = peer("Cy")
        pasteCard(bo.card.replace(bo.agreement, cy.agreement))
        tap("Save")
        waitForText(ContactCard.Problem.DAMAGED_CODE.message)
        assertNull(contactOf(bo))
    }

    // A screen no wider than Robolectric's default: wider, a dialog holding a text field never
    // lets the test get idle (robolectric/robolectric#8460), and naming the contact is one.
    @Test
    @Config(qualifiers = "w320dp-h915dp-xxhdpi")
    fun anAcceptedRequestIsNamedAndItsChatOpens() {
        onboardAda()
        val bo = peer("Bo")
        openRequestFrom(bo, "Hi Ada")
        tap(RequestCopy.accept)
        type("Bo Smith")
        tap("Add")
        // The chat opens by the new contact's id: its header reads the contact saved under that name.
        waitFor { compose.onAllNodes(hasContentDescription("Start voice call")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Bo Smith").assertExists()
        assertEquals("Bo Smith", contactOf(bo)?.displayName)
    }

    @Test
    fun anIgnoredRequestGoes() {
        onboardAda()
        val bo = peer("Bo")
        openRequestFrom(bo, "Hi Ada")
        tap("Ignore")
        waitFor { compose.onAllNodes(hasText("Hi Ada")).fetchSemanticsNodes().isEmpty() }
        assertNull(contactOf(bo))
        assertNull(runBlocking { graph.requests.byIdentity(bo.identity) })
    }

    @Test
    fun aBlockedRequestGoesAndIsUnblockedFromSettings() {
        onboardAda()
        val bo = peer("Bo")
        openRequestFrom(bo, "Hi Ada")
        tap(RequestCopy.block)
        // The confirmation's button.
        compose.onAllNodesWithText(RequestCopy.block)[1].performSemanticsAction(SemanticsActions.OnClick)
        settle()
        waitFor { compose.onAllNodes(hasText("Hi Ada")).fetchSemanticsNodes().isEmpty() }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        openTab(MainTab.Settings)
        tap(RequestCopy.blockedTitle)
        waitForText(ContactCard.preview(bo.identity))
        tap(RequestCopy.unblock)
        waitForText(RequestCopy.blockedEmpty)
    }

    @Test
    fun contactInfoMutesCopiesTheirKeyAndSharesTheirCard() {
        onboardAda()
        val bo = peer("Bo")
        addContactByPaste(bo)
        tap("Bo")
        waitForText(ContactInfoCopy.title)
        tap(ContactInfoCopy.mute)
        waitForText(ContactInfoCopy.muted)
        tap(ContactInfoCopy.unmute)
        waitForText(ContactInfoCopy.notMuted)
        compose.onAllNodesWithText(ContactInfoCopy.copyKey)[0].performSemanticsAction(SemanticsActions.OnClick)
        settle()
        assertEquals(bo.identity, clip())
        // Their card, whole: another phone adds Bo from it.
        val shared = ContactCard.parse(shownCode(ContactInfoCopy.shareCodeLabel("Bo"))!!)!!
        assertEquals(bo.identity, shared.identityKey)
        assertEquals(bo.agreement, shared.agreementKey)
    }

    @Test
    fun deletingAContactFromTheirInfoRemovesThem() {
        onboardAda()
        val bo = peer("Bo")
        addContactByPaste(bo)
        val id = contactOf(bo)!!.id
        tap("Bo")
        tap(ContactInfoCopy.deleteContact)
        tap(ContactInfoCopy.deleteConfirm)
        waitFor { contactOf(bo) == null }
        // Back on the list, without them; their chat went with them.
        waitFor { compose.onAllNodes(hasText("Bo")).fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<String>(), runBlocking { graph.messages.idsFor(id) })
    }

    @Test
    fun bothPhonesShowTheSameSafetyNumberWhichIsComparedOrMarked() {
        onboardAda()
        val bo = peer("Bo")
        addContactByPaste(bo)
        // Bo's phone has Ada's keys once Bo accepts her request.
        bo.engine.pinPeerKey(graph.settings.ownIdentityKey!!, graph.settings.ownAgreementKey!!, null)
        val theirs = bo.safetyNumber()!!
        tap("Bo")
        tap(SafetyNumberCopy.rowTitle)
        waitForText(SafetyNumberFormat.lines(theirs).joinToString("\n"))
        // Another number, such as one made with other keys, is a mismatch.
        val other = theirs.reversed()
        paste(SafetyNumberFormat.qrText(other))
        tap(SafetyNumberCopy.scan)
        tap(SafetyNumberCopy.paste)
        waitForText(SafetyNumberCopy.mismatch)
        paste(SafetyNumberFormat.qrText(theirs))
        tap(SafetyNumberCopy.scan)
        tap(SafetyNumberCopy.paste)
        waitForText(SafetyNumberCopy.match)
        compose.onAllNodesWithText(SafetyNumberCopy.markAsCompared)[0].performSemanticsAction(SemanticsActions.OnClick)
        waitFor { contactOf(bo)?.safetyNumberComparedAt != null }
    }
}
