package net.peltetec.client.service

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.peltetec.client.core.CoreError
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.MessageExpiry
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.toHex

class ChatService(
    // Dispatcher the store and send work runs on.
    private val io: CoroutineDispatcher,
    // Clock used for expiry checks and acceptance stamps.
    private val now: () -> Long,
    // Stored send payloads: loads a media message's wire bytes and re-sends through Core.
    private val sends: StoredSends,
    // One send at a time.
    private val sendLock: Mutex,
    // Messages waiting for the recipient's verdict, by id.
    private val awaitingAck: ConcurrentHashMap<String, Long>,
) {
    companion object {
        /** A fresh remote id: 16 random bytes, as hex. */
        internal fun freshRemoteId(): String =
            ByteArray(16).also { idRandom.nextBytes(it) }.toHex()
    }

    /**
     * Sends a stored outgoing message again.
     *
     * Returns text for the user when the message can't be read or the contact's keys were
     * rejected, and null otherwise: after a retry, and also when the message is gone, isn't ours,
     * isn't retryable or its contact no longer exists.
     */
    suspend fun retry(messageId: String): String? = withContext(io + NonCancellable) {
        // The NonCancellable context lets a retry finish even if the caller is cancelled. A
        // CancellationException raised inside is still rethrown rather than turned into null.
        try {
            val noSnapshot = "Couldn't read this message to send it again"
            // A row that exists but can't be read is reported to the user.
            val staleStatus = messages.byId(messageId)
                ?: return@withContext if (messages.exists(messageId)) noSnapshot else null
            // Cheap checks before taking the send lock; repeated under it below.
            if (!staleStatus.isFromMe || !isRetryable(staleStatus)) return@withContext null
            val contact = contacts.byId(staleStatus.contactId)
                ?: return@withContext null
            if (composerFor(contact) == ComposerState.KeyRejected) {
                return@withContext "Can't send: their keys don't match"
            }
            sendLock.withLock {
                // Re-read under the lock: the message may have changed while waiting for it.
                val message = messages.byId(messageId)?.takeIf { it.isFromMe && isRetryable(it) }
                    ?: return@withContext null
                // Read once, so the null check in the branch below also covers its use in
                // sends.retry and deliveries.register.
                val messageRemoteId = message.remoteId
                val expired = MessageExpiry.isExpired(
                    message.status, message.timestampMs, now(),
                )
                // A failed or expired message that still has its remote id and predates no key
                // rotation is re-sent under that id; anything else is re-queued as a fresh send.
                if (message.status != MessageStatus.FAILED && !expired || messageRemoteId == null ||
                    predatesLastRotation(message)
                ) {
                    // Media bytes for the drain; a missing file means the message can't be read.
                    val payload = if (message.kind.isMedia()) {
                        when (val loaded = sends.load(message)) {
                            is StoredLoad.Ready -> message.id to loaded.wire
                            // A locked store still re-queues the message, but hands the drain no
                            // bytes.
                            StoredLoad.Locked -> null
                            // Returning here leaves the message unqueued and its status unchanged.
                            StoredLoad.Gone -> return@withContext noSnapshot
                        }
                    } else {
                        null
                    }
                    try {
                        // An intro made before the last key rotation is dropped before re-queueing.
                        if ((message.isIntro || message.introDropped) && predatesLastRotation(message)) {
                            // The intro is dropped before the message is re-queued, never after.
                            messages.dropIntro(message.id)
                        }
                        messages.requeueAfresh(message.id)
                        // drainLocked is only reached while sendLock is held.
                        drainLocked(contact, pair = payload)
                    } finally {
                        // The wire bytes belong to this attempt only.
                        payload?.second?.wipe()
                    }
                    return@withContext null
                }
                // Re-send through Core under the existing remote id.
                awaitingAck.remove(message.id)
                // The message is taken out of awaitingAck before it is marked SENDING, so no stale
                // verdict entry survives this attempt.
                messages.setStatus(message.id, MessageStatus.SENDING)
                // Any failure in the send counts as an internal error.
                val code = try {
                    sends.retry(contact.identityKey, message, messageRemoteId)
                } catch (e: CancellationException) {
                    // Rethrown so cancellation isn't reported as CoreError.INTERNAL.
                    throw e
                } catch (e: Exception) {
                    CoreError.INTERNAL.code
                }
                // Zero means Core accepted the send; any other value is an error code.
                if (code != 0) {
                    RLog.w(LogEvent.SEND_FAILED, CoreError.from(code))
                    failIfSending(message.id)
                    // Besides the failure, a FILE_BLOCKED refusal is surfaced in the contact's
                    // conversation with the message text.
                    if (code == CoreError.FILE_BLOCKED.code) surfaceRefusal(message.contactId, message.text)
                    return@withContext null
                }
                // Accepted by Core, not yet delivered.
                try {
                    // The acceptance stamp uses the clock at the moment Core accepts, not the
                    // message's original timestamp.
                    messages.setAccepted(message.id, now())
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A failed stamp doesn't undo the send.
                }
                // Register for the delivery verdict.
                if (deliveries.register(messageRemoteId, message.id)) accepted(message.id)
            }
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Storage failures end the retry quietly.
            null
        }
    }

}
