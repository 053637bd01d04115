package net.peltetec.client.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreError
import net.peltetec.client.model.DisappearingCopy
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.util.toHex

class ChatService internal constructor(
    private val core: CoreApi,
    private val io: CoroutineDispatcher,
    val disappearing: DisappearingMessages? = null,
    private val onOpened: (String) -> Unit = {},
) {
    /**
     * The contact the open conversation belongs to.
     */
    @Volatile private var recipientContactId: String? = null

        /**
         * Re-arms the introduction on the core for a chat without a disappearing timer. The first
         * drainable introduction that has a remote id and does not predate the last rotation is
         * handed back with its original text and remote id.
         */
        suspend fun rearmIntro(contactId: String) = withContext(io) {
            // Cancellation is rethrown so the coroutine still stops. Any other failure is dropped
            // silently.
            try {
                if (timerOn(contactId)) return@withContext
                val contact = contacts.byId(contactId) ?: return@withContext
                val intro = messages.drainable(contactId).firstOrNull { it.isIntro() && it.remoteId != null && !predatesLastRotation(it) }
                if (intro != null) core.setIntroWithId(contact.identityKey, intro.text, intro.remoteId!!)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        }

        /**
         * Makes the contact the core's recipient, marks the conversation as shown, loads the
         * contact's disappearing timer from the core and marks the conversation read.
         */
        suspend fun open(contactId: String) = withContext(io) {
            try {
                val c = contacts.byId(contactId) ?: return@withContext
                // An empty agreement key is passed as null rather than as an empty key.
                core.setRecipient(c.identityKey, c.agreementKey.takeIf { it.isNotEmpty() })
                recipientContactId = c.id
                onOpened(c.id)
                disappearing?.let { dm ->
                    dm.conversationDisplayed(c.id)
                    core.disappearingTimer(c.identityKey)?.let { DisappearingTimer.from(it)?.let { timer -> dm.timers.set(c.id, timer) } }
                }
                // The predicate accepts every message, so the whole conversation is marked read.
                markRead(c) { true }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        }

        /**
         * Reasserts the already-open conversation without setting the recipient again or
         * marking it read.
         */
        suspend fun shownAgain(contactId: String) = withContext(io) {
            // This call sits outside the try, so its exceptions reach the caller.
            onOpened(contactId)
            try { disappearing?.conversationDisplayed(contactId) } catch (e: CancellationException) { throw e } catch (e: Exception) {}
        }

        // NonCancellable lets the core change and the local timer record finish together even if
        // the caller is cancelled. Returns null on success, otherwise failure text.
        suspend fun setTimer(contactId: String, timer: DisappearingTimer): String? = withContext(io.plus(NonCancellable)) {
            try {
                val dm = disappearing ?: return@withContext DisappearingCopy.changeFailed(CoreError.INTERNAL.code)
                val c = contacts.byId(contactId) ?: return@withContext DisappearingCopy.changeFailed(CoreError.PEER_NOT_ACCEPTED.code)
                val result = core.setDisappearingTimer(c.identityKey, timer.secs)
                // A nonzero code means the core refused, so the stored timer is left unchanged.
                if (result.code != 0) return@withContext DisappearingCopy.changeFailed(result.code)
                DisappearingTimer.from(result.current)?.let { dm.timers.set(contactId, it) }
                // A null introDropped means no introduction was removed and there is nothing more
                // to report.
                val removedIntro = result.introDropped ?: return@withContext null
                dm.introDropped(removedIntro, result.current, contactId); null
            } catch (e: CancellationException) { throw e } catch (e: Exception) { DisappearingCopy.changeFailed(CoreError.INTERNAL.code) }
        }

        /** A fresh random remote id: 16 random bytes as hex. */
        companion object {
            /**
             * 16 bytes give a 32-character hex string.
             */
            internal fun freshRemoteId(): String {
                val b = ByteArray(16)
                idRandom.nextBytes(b)
                return b.toHex()
            }

        }
    }
