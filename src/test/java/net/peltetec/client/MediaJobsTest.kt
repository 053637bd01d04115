package net.peltetec.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.Duration
import net.peltetec.client.core.CoreEvent
import kotlinx.coroutines.runBlocking
import net.peltetec.client.model.BackgroundCopy
import net.peltetec.client.model.CameraCopy
import net.peltetec.client.model.ContactInfoCopy
import net.peltetec.client.model.FileCopy
import net.peltetec.client.model.MessagePayload
import net.peltetec.client.model.SaveCopy
import net.peltetec.client.model.VoiceCopy
import net.peltetec.client.service.CardSource
import net.peltetec.client.service.ScanOutcome
import net.peltetec.client.service.media.VoiceNote
import net.peltetec.client.service.media.Waveform
import net.peltetec.client.stubs.Picker
import net.peltetec.client.stubs.VoiceDevices
import net.peltetec.client.ui.MainTab
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Photos, files and voice notes between the app and a second phone. */
// Real pixels: photos are decoded, scaled and re-encoded on the way.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaJobsTest : AppHarness() {
    @get:Rule
    val files = TemporaryFolder()

    /**
     * Ada onboarded, Bo saved from his card as the add-contact screen saves a pasted one, Bo's phone
     * knowing Ada's keys first, and Ada's chat with Bo open from his contact page.
     */
    private fun chatWith(bo: Peer) {
        onboard("Ada")
        tap(BackgroundCopy.introKeepOff)
        val own = graph.settings
        bo.engine.pinPeerKey(own.ownIdentityKey!!, own.ownAgreementKey!!, null)
        runBlocking {
            val card = (graph.requests.check(bo.card) as ScanOutcome.Save).card
            graph.requests.saveCard(card, CardSource.PASTE)
        }
        tap(MainTab.Contacts.label)
        waitForText(bo.name)
        tap(bo.name)
        // The contact page can take a while to show on a loaded machine.
        waitForText(ContactInfoCopy.message)
        tap(ContactInfoCopy.message)
        waitFor { compose.onAllNodes(hasTestTag("chat.mic")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Taps the button described as [description] (an icon's label). */
    private fun press(description: String) {
        compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** A picture as a gallery holds it. */
    private fun photo(name: String): File = files.newFile(name).also { f ->
        val bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(Color.RED)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The picker the app asked for answers with [file]. */
    private fun pick(file: File) {
        compose.runOnUiThread { Picker.answer(compose.activity, shadowOf(compose.activity).nextStartedActivityForResult, file) }
        settle()
    }

    private fun attach(tile: String, file: File) {
        press(FileCopy.attach)
        tap(tile)
        pick(file)
    }

    @Test
    fun aPickedPhotoAndFileAreReviewedSentAndReceived() {
        val bo = peer("Bo")
        chatWith(bo)
        attach(FileCopy.photo, photo("beach.jpg"))
        waitFor { compose.onAllNodes(hasTestTag("review.preview")).fetchSemanticsNodes().isNotEmpty() }
        // A finger's tap, so it passes the review prompt's own touch handling as on a phone.
        compose.onNodeWithText(FileCopy.send).performClick()
        val image = waitForEvent(bo) { it is CoreEvent.Message && it.binary }
        val body = MessagePayload.fromBinary(hex((image as CoreEvent.Message).contentHex)) as MessagePayload.Image
        // What arrives is a picture again, re-encoded.
        assertNotNull(BitmapFactory.decodeByteArray(body.data, 0, body.data.size))

        val notes = files.newFile("notes.txt").apply { writeText("bring towels") }
        attach(FileCopy.file, notes)
        // The confirm sheet names it with its size.
        waitFor { compose.onAllNodes(hasText("notes.txt · 12 B", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        tap(FileCopy.send)
        val file = waitForEvent(bo) { it is CoreEvent.FileReceived } as CoreEvent.FileReceived
        assertEquals("notes.txt", file.name)
        assertArrayEquals("bring towels".toByteArray(), hex(file.contentHex))
    }

    @Test
    fun aBlockedOrTooLargeFileIsRefusedAsTheCodeSays() {
        chatWith(peer("Bo"))
        attach(FileCopy.file, files.newFile("setup.exe").apply { writeText("MZ") })
        waitForText("pelteTec doesn't send this kind of file")
        tap(FileCopy.ok)
        val big = files.newFile("big.bin").apply { writeBytes(ByteArray(5 * 1024 * 1024)) }
        attach(FileCopy.file, big)
        waitForText(FileCopy.tooLarge)
    }

    @Test
    fun aReceivedFileIsSavedAfterTheWarningAndShared() {
        val bo = peer("Bo")
        chatWith(bo)
        bo.engine.sendFile(graph.settings.ownIdentityKey!!, "plan.pdf", "application/pdf", "%PDF-1.4 plan".toByteArray(), IntArray(1))
        waitForText("plan.pdf")
        val bubble = compose.onNode(hasText("plan.pdf", substring = true))
        bubble.performSemanticsAction(SemanticsActions.OnLongClick)
        settle()
        tap(SaveCopy.saveToFiles)
        // Warn before saving is on: the app asks first.
        waitForText("Save this file?")
        tap(SaveCopy.save)
        val saved = File(files.root, "Documents/plan.pdf")
        pick(saved)
        waitFor { saved.isFile && saved.readText() == "%PDF-1.4 plan" }

        // Shared: the chooser carries the share provider's URI (the notice showed once already).
        bubble.performSemanticsAction(SemanticsActions.OnLongClick)
        settle()
        tap("Share")
        val started = shadowOf(compose.activity.application)
        lateinit var chooser: Intent
        waitFor { generateSequence { started.nextStartedActivity }.any { it.action == Intent.ACTION_CHOOSER && true.also { _ -> chooser = it } } }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("net.peltetec.client.share", uri.authority)
        assertEquals("%PDF-1.4 plan", compose.activity.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
    }

    @Test
    fun aReceivedPhotoIsSavedToPhotosFromItsMenu() {
        val bo = peer("Bo")
        chatWith(bo)
        bo.engine.sendBinaryWithId(graph.settings.ownIdentityKey!!, MessagePayload.imageBody(photo("sun.jpg").readBytes()), IntArray(1))
        waitFor { compose.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Photo")).performSemanticsAction(SemanticsActions.OnLongClick)
        settle()
        tap(SaveCopy.saveToPhotos)
        waitForText("Save this file?")
        tap(SaveCopy.save)
        waitForText("Saved to Photos")
    }

    @Test
    fun withPreviewsOffAReceivedPhotoWaitsForATap() {
        val bo = peer("Bo")
        chatWith(bo)
        graph.settings.autoPreviews = false
        val jpeg = photo("sun.jpg").readBytes()
        bo.engine.sendBinaryWithId(graph.settings.ownIdentityKey!!, MessagePayload.imageBody(jpeg), IntArray(1))
        waitForText("Tap to show")
        compose.onNode(hasTestTag("message.in.photoPending")).performSemanticsAction(SemanticsActions.OnClick)
        // The thumbnail itself, not the tile of a photo that failed.
        waitFor { compose.onAllNodes(hasTestTag("message.in.image") and hasContentDescription("Photo"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Tap to show").assertDoesNotExist()
    }

    @Test
    fun withoutACameraDeviceTheCameraSaysItCouldNotStart() {
        // The phone has a camera and the app may use it; Robolectric gives CameraX no device.
        shadowOf(compose.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        chatWith(peer("Bo"))
        press(FileCopy.attach)
        tap(CameraCopy.attachCamera)
        waitForText(CameraCopy.couldNotStart)
    }

    @Test
    fun aHeldMicRecordsAVoiceNoteThatIsSentAndPlayed() {
        VoiceDevices.install()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val bo = peer("Bo")
        chatWith(bo)
        val mic = compose.onNode(hasTestTag("chat.mic"))
        // Let go at once: too short to record, nothing is sent.
        mic.performTouchInput { down(center) }
        settle()
        mic.performTouchInput { up() }
        settle()
        // Held two seconds: the microphone gives its silence as time passes, from the moment the
        // recorder is up, and the row counts it; the note holds more than a second.
        mic.performTouchInput { down(center) }
        settle()
        Thread.sleep(2_200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_200))
        waitForText("0:02")
        mic.performTouchInput { up() }
        val sent = waitForEvent(bo) { it is CoreEvent.Message && it.binary } as CoreEvent.Message
        val note = (MessagePayload.fromBinary(hex(sent.contentHex)) as MessagePayload.Voice).data
        assertEquals(1, bo.events.count { it is CoreEvent.Message && it.binary })

        // The same note from Bo's phone: shown with its duration and waveform, and it plays.
        bo.engine.sendBinaryWithId(graph.settings.ownIdentityKey!!, MessagePayload.voiceBody(note), IntArray(1))
        val inbound = hasAnyAncestor(hasTestTag("message.in.voice"))
        fun shown() = compose.onAllNodes(inbound and hasText(":", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        waitFor { shown().any { it != "0:00" } }
        val info = graph.mediaMemory.voiceInfo.snapshot().values.single { it.bars.isNotEmpty() }
        assertEquals(VoiceNote.duration(info.durationMs), shown().single())
        // Short, and flat: the room was silent.
        assertTrue(info.durationMs in 1_000L..5_000L)
        assertEquals(listOf(Waveform.BARS, 1), listOf(info.bars.size, info.bars.distinct().size))
        compose.onNode(inbound and hasClickAction() and hasAnyDescendant(hasContentDescription(VoiceCopy.play)), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor { compose.onAllNodes(inbound and hasContentDescription(VoiceCopy.pause), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitForEvent(peer: Peer, match: (CoreEvent) -> Boolean): CoreEvent {
        waitFor { peer.events.any(match) }
        return peer.events.first(match)
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
