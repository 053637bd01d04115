package net.peltetec.client.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.toHex

/** An app-level error the shells show verbatim. */
data class ServiceError(val text: String)

/** Raised when a user action can't be done offline (new conversation /
 *  pairing). */
class NeedsConnectionException : Exception("not online")

/**
 * Messaging service: the outgoing queue, read receipts, composer state,
 * recovery of interrupted sends and handling of core events.
 *
 * Every call into the core goes through [CoreApi].
 */
class ChatService(
        private val core: CoreApi,
        private val contacts: ContactService,
        private val messages: MessageStore,
        private val snapshots: SnapshotStore,
        private val settings: SettingsStore,
        private val scope: CoroutineScope,
        private val io: CoroutineDispatcher,
        private val isConnected: () -> Boolean,
        private val shownComposer: (ComposerState) -> ComposerState,
) {
    companion object {
        /** A random 16-byte id, hex encoded. */
        internal fun freshRemoteId(): String {
            // 16 random bytes give a 32-character hex id.
            val bytes = ByteArray(16)
            idRandom.nextBytes(bytes)
            return bytes.toHex()
        }
    }

    /** One (contact, remote id) per outgoing message — reused verbatim for
     *  relay failover, so the recipient's dedup-by-id ledger collapses an
     *  ambiguous double-send. Insert-or-keep: a second send for a message
     *  already provisioned would be a second plaintext. */
    private suspend fun provision(text: String, contact: ContactEntity): MessageEntity {
        // If a send is already active for this contact, that row is returned and the new text is
        // not stored.
        val existing = messages.activeSend(contact.id)
        if (existing != null) return existing
        return messages.insert(MessageEntity(
                messageKey = randomHex(16),
                contactId = contact.id,
                text = text,
                outgoing = true,
                status = MessageStatus.SENDING,
                queued = true,
                createdAt = nowMillis(),
                // Stamped when the send is first attempted.
                firstAttemptAt = null,
        ))
    }

    /**
     * Retry a message the delivery cascade gave up on. Same row, same id:
     * the spooled envelope is untouched, the whole cascade re-arms.
     */
    suspend fun resendMessage(messageId: Long) = withContext(io) {
        messages.requeue(messageId)
        // If a drain is already running, kick returns and that drain picks up the requeued row.
        kick()
    }

    internal suspend fun kick() {
        // Only one drain runs at a time. A caller that loses the race returns at once, because the
        // running drain re-reads nextQueued until the queue is empty.
        if (!queueGate.tryAcquire()) return // a drain is running; it loops
        try {
            settings.setQueueWorkerRunning(true)
            try {
                while (true) {
                    val item = messages.nextQueued() ?: break
                    val target = contacts.find(item.recipientAddress) ?: run {
                        // Contact vanished: fail closed rather than spin.
                        messages.finishSpool(item.id, SendResult.RejectedPublic)
                        continue
                    }
                    val ms = messages.message(item.messageId)
                    if (ms == null) {
                        messages.remove(item.id)
                        continue
                    }
                    // Stamped before the send, so recoverInterruptedSends can compare the attempt
                    // time against later key events.
                    messages.markFirstAttempt(ms.id, nowMillis())
                    val result = try {
                        core.sendMessage(target.identityKey, target.recipientAddress,
                                ms.messageKey, ms.text)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SendResult.CoreUnavailable
                    }
                    // Nothing is recorded for this item, so it stays queued and the next kick
                    // retries it.
                    if (result == SendResult.CoreUnavailable) {
                        // Core unavailable: stop draining, the item stays queued.
                        break
                    }
                    messages.finishSpool(item.id, result)
                }
            } finally {
                // The worker flag is cleared before the gate is released, so a new drain never
                // sees a stale flag.
                settings.setQueueWorkerRunning(false)
            }
        } finally {
            queueGate.release()
        }
    }

    suspend fun onEvent(
        e: CoreEvent,
        isCurrent: () -> Boolean = { true },
    ) {
        withContext(io) { when (e) {
            is CoreEvent.ConnectionChanged -> {
                // While isConnected reports a connection, only the core's connection coming up is
                // recorded and starts a drain; its other connection events are ignored.
                if (isConnected() && e.state != ConnectionState.CONNECTED) return@withContext
                settings.setLastConnection(e.state)
                if (e.state == ConnectionState.CONNECTED) kick()
            }
            is CoreEvent.Message -> restoreBlock(isCurrent) {
                messages.receive(e)
                val c = contacts.find(e.fromAddress) ?: return@restoreBlock
                markRead(c, isCurrent)
            }
            is CoreEvent.ContactCrossMapped -> restoreBlock(isCurrent) {
                contacts.adoptCrossMapping(e)
            }
            is CoreEvent.SendFailed -> restoreBlock(isCurrent) {
                messages.failSpool(e.messageId, e.reason)
            }
            is CoreEvent.MessageAcknowledged -> restoreBlock(isCurrent) {
                messages.onAck(listOf(e.messageId))
            }
            is CoreEvent.CoreRestartNeeded -> runCatching {
                // Order matters: stop the core, save dirty snapshots and close the store before
                // the store sees the event and before any restart.
                core.shutdown()
                snapshots.autosaveDirty()
                messages.closeStore()
                messages.onEvent(e)
                scope.launch(NonCancellable) {
                    // Up to three restart attempts with delays of 1000L shl attempt ms (1, 2 and 4
                    // s). Launching with NonCancellable detaches the job from scope's job, so
                    // cancelling scope does not stop the retries. Restart failures stay outside
                    // runCatching; only the teardown steps above can set the master error.
                    for (attempt in 0 until 3) {
                        try {
                            core.restart()
                            return@launch
                        } catch (_: Exception) {
                            delay(1000L shl attempt)
                        }
                    }
                }
            }.getOrElse { settings.setMasterError("rebuild failed") }
            is CoreEvent.Status -> snapshots.autosaveDirty()
            else -> Unit
        } }
    }

    private suspend inline fun restoreBlock(isCurrent: () -> Boolean, block: () -> Unit) {
        // isCurrent is checked once, when the event is handled, not inside the block.
        if (isCurrent()) block()
    }
}
