package net.peltetec.client.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.MessageKind
import net.peltetec.client.service.media.MediaChecks

/**
 * Every send runs on the IO dispatcher under NonCancellable, so a save that has started still
 * finishes if the caller is cancelled.
 */
class ChatService(
    private val io: CoroutineDispatcher,
    val disappearing: DisappearingMessages?,
    private val checks: MediaChecks,
    private val now: () -> Long,
    private val sendLock: Mutex,
) {
    /**
     * Save a photo to a contact's chat. It's compressed first, and the
     * compressed bytes are zeroed afterwards.
     * Returns null on success or a user-facing error.
     */
    suspend fun sendPhoto(contactId: String, original: ByteArray): String? = withContext(io + NonCancellable) {
        // An unknown contact returns null, the same value the caller gets on success.
        val (peer, cs) = contactAndState(contactId) ?: return@withContext null
        if (cs == ComposerState.KeyRejected) {
            return@withContext "Can't send: their keys don't match"
        }
        // Compress on the IO dispatcher; any compression failure becomes a
        // user-facing error instead of a crash.
        val jpeg = try { checks.compressPhoto(original) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            ?: return@withContext "Couldn't prepare this photo"
        // The finally wipes the compressed bytes even if sendMedia throws.
        try {
            sendMedia(peer, cs, MessageKind.PHOTO, "", jpeg, "Failed to save image")
        } finally {
            jpeg.fill(0) // compressed bytes don't outlive this call
        }
    }

    /**
     * Save a voice message to a contact's chat. [data] is the recording; it is
     * size-capped and zeroed afterwards, whatever the outcome.
     * Returns null on success or a user-facing error.
     */
    suspend fun sendVoice(
        contactId: String,
        data: ByteArray,
        beforeRow: (String) -> Unit = {},
    ): String? = withContext(io + NonCancellable) {
        // The try covers the early returns too, so the recording is wiped even when the contact is
        // unknown or its keys are rejected.
        try {
            val (peer, cs) = contactAndState(contactId) ?: return@withContext null
            if (cs == ComposerState.KeyRejected) {
                return@withContext "Can't send: their keys don't match"
            }
            // Accepts 1 to 4,063,231 bytes inclusive. An empty or larger recording is rejected
            // before anything is saved.
            if (data.isEmpty() || data.size > 4_063_231) {
                return@withContext "Failed to read voice recording"
            }
            // No text caption for voice.
            sendMedia(peer, cs, MessageKind.VOICE, "", data, "Failed to save voice message", beforeRow)
        } finally {
            data.fill(0) // wipe the recording on every path
        }
    }

    /**
     * Send a text message: save the outgoing row, touch the contact, then under
     * the send lock either deliver it or set it as the intro.
     */
    suspend fun sendText(contactId: String, text: String, replyToMessageId: String?): TextSend =
        withContext(io + NonCancellable) {
            val (peer, cs) = contactAndState(contactId) ?: return@withContext TextSend.NoContact
            if (cs == ComposerState.KeyRejected) {
                return@withContext TextSend.KeysRejected
            }
            // With no disappearing settings, the message is saved with 0 seconds.
            val disappearingSecs = disappearing?.outgoingSecs(contactId) ?: 0
            val msg = try {
                messages.insertOutgoing(
                    contactId,
                    text,
                    now(),
                    replyToMessageId,
                    disappearingSecs,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it doesn't turn into NotSaved.
                throw e
            } catch (e: Exception) {
                null
            } ?: return@withContext TextSend.NotSaved
            // Touch the contact only after a successful insert. Any failure from
            // here on is ignored and leaves the message stored without further
            // delivery.
            try {
                contacts.touch(contactId, now())
                // Delivery and intro setup happen one at a time under the shared lock. Other
                // composer states only store the message.
                sendLock.withLock {
                    when (cs) {
                        ComposerState.Secure -> deliver(msg.id, peer)
                        is ComposerState.AwaitingFirstContact -> setIntroIfFirst(msg, peer)
                        else -> {}
                    }
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {}
            // This is returned even when touching the contact or delivering failed.
            TextSend.Stored(msg)
        }
}
