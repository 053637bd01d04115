package net.peltetec.client.service

import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.peltetec.client.core.CoreError
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.toHex

class ChatService(

    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val sends: StoredSends = StoredSends(now),
    private val sendLock: Mutex = Mutex(),
    private val awaitingAck: ConcurrentHashMap<String, Long> = ConcurrentHashMap(),
) {
    suspend fun resendStored(row: ChatMessage, identity: String, messageId: String, automatic: Boolean): Int =
        withContext(io + NonCancellable) {
            // Shares sendLock with flushQueued, so resends and queue drains never interleave.
            sendLock.withLock {
                awaitingAck.remove(row.id)
                val code = try {
                    val got = sends.load(row)
                    if (got !is StoredLoad.Ready) {
                        // A Locked load maps to -1; any other non-Ready result is
                        // INVALID_PARAMETER.
                        if (got is StoredLoad.Locked) -1 else CoreError.INVALID_PARAMETER.code
                    } else {
                        try {
                            if (automatic) sends.resendWire(identity, got.wire, row.expireSecs, messageId)
                            else sends.retryWire(identity, got.wire, row.expireSecs, messageId)
                        } finally {
                            // The loaded wire is wiped whether the send returns or throws.
                            got.wire.wipe()
                        }
                    }
                } catch (c: CancellationException) {
                    // Rethrown so the generic catch below never turns cancellation into INTERNAL.
                    throw c
                } catch (e: Exception) { CoreError.INTERNAL.code }
                if (code != 0) {
                    RLog.w(LogEvent.SEND_FAILED, CoreError.from(code))
                    if (code == CoreError.FILE_BLOCKED.code) surfaceRefusal(row.contactId, row.text)
                } else {
                    try {
                        // Keeps the first acceptance time when a row is resent again.
                        if (row.acceptedAt == null) messages.setAccepted(row.id, now())
                        if (deliveries.register(messageId, row.id)) accepted(row.id)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        // bookkeeping failures don't change the send result
                    }
                }
                code
            }
        }

    private suspend fun failIfSending(localId: String) {
        val store = messages
        val m = store.byId(localId) ?: return
        // Only SENDING rows become FAILED; an unknown id or any other status is left alone.
        if (m.status == MessageStatus.SENDING) store.setStatus(m.id, MessageStatus.FAILED)
    }

    suspend fun flushQueued(contactId: String, isCurrent: () -> Boolean = { true }) {
        withContext(io + NonCancellable) {
            try {
                val entity = contacts.byId(contactId) ?: return@withContext
                sendLock.withLock { drainLocked(entity, isCurrent) }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                // errors are swallowed; cancellation still propagates
            }
        }
    }

    companion object {
        private val idRandom = SecureRandom()
        /**
         * 16 random bytes give a 32-character hex id.
         */
        internal fun freshRemoteId(): String = ByteArray(16).also { idRandom.nextBytes(it) }.toHex()
    }
}
