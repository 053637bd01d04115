package net.peltetec.client.service

import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreError
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageExpiry
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.toHex

class ChatService private constructor(
    private val core: CoreApi,
    private val io: CoroutineDispatcher,
    private val now: () -> Long,
    private val sendLock: Mutex,
) {
    companion object {
        private val idRandom = SecureRandom()

        /**
         * A 128-bit hex remote-message id for one send attempt. It is generated
         * before the core call and passed into core, so the persisted remote id
         * and the delivery registration share one value.
         */
        internal fun freshRemoteId(): String {
            // 16 bytes give the 128 bits of the id.
            val bytes = ByteArray(16)
            idRandom.nextBytes(bytes)
            return bytes.toHex()
        }
    }

    /**
     * Whether [m] may be retried: FAILED and UNCONFIRMED statuses always qualify,
     * any other status only once [MessageExpiry] reports it as expired.
     */
    private fun isRetryable(m: ChatMessage): Boolean = when (m.status) {
        MessageStatus.FAILED, MessageStatus.UNCONFIRMED -> true
        else -> MessageExpiry.isExpired(m.status, m.timestampMs, now())
    }

    /**
     * Whether [m] was sent at or before the contact's last key event
     * ([MessageStore.lastKeyEvent]); false when the contact has none.
     */
    private suspend fun predatesLastRotation(m: ChatMessage): Boolean =
        messages.lastKeyEvent(m.contactId)?.let { rotationAt ->
            m.timestampMs <= rotationAt
        } == true

    /**
     * Resends the given own, unconfirmed text messages one at a time under [sendLock],
     * each with a fresh remote id. A message that core rejects is marked FAILED if it is
     * still UNCONFIRMED. [isCurrent] is checked before each message and stops the loop
     * once it returns false. Runs non-cancellable on [io]; errors other than cancellation
     * are swallowed.
     */
    suspend fun resendArmed(
        localIds: List<String>,
        identity: String,
        isCurrent: () -> Boolean = { true },
    ) = withContext(io + NonCancellable) {
        try {
            // The lock is held for the whole batch, so other holders of sendLock wait until every
            // id is handled.
            sendLock.withLock {
                val store = messages
                for (localId in localIds) {
                    // This returns from the whole withContext, so the remaining ids are skipped;
                    // withLock still releases the lock.
                    if (!isCurrent()) return@withContext
                    // An id with no stored message is skipped.
                    val msg = store.byId(localId) ?: continue
                    // Only an own, unconfirmed, non-media message is resent.
                    if (!msg.isFromMe || msg.status != MessageStatus.UNCONFIRMED ||
                        msg.kind.isMedia()
                    ) continue
                    val remoteId = freshRemoteId()
                    val code = try {
                        core.retryMessageUsingId(identity, msg.text, msg.expireSecs, remoteId)
                    } catch (e: CancellationException) {
                        // Rethrown so the catch of Exception below does not swallow cancellation.
                        throw e
                    } catch (e: Exception) {
                        // A throw from core counts as a rejection with the INTERNAL code, so the
                        // message takes the FAILED path.
                        CoreError.INTERNAL.code
                    }
                    if (code == 0) {
                        // Persist the id handed to core before registering the delivery.
                        try {
                            // A failed write is ignored and the delivery is still registered under
                            // the same id.
                            store.setRemoteId(msg.id, remoteId, msg.expireSecs, nowMs = now())
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // best effort
                        }
                        // accepted runs only when register returns true.
                        if (deliveries.register(remoteId, msg.id)) accepted(msg.id)
                    } else {
                        RLog.w(LogEvent.SEND_FAILED, CoreError.from(code))
                        // Only downgrade a message that is still unconfirmed.
                        if (store.storedStatus(msg.id) == MessageStatus.UNCONFIRMED) {
                            store.setStatus(msg.id, MessageStatus.FAILED)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // best effort
        }
    }
}
