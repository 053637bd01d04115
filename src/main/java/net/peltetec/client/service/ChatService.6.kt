package net.peltetec.client.service

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import net.peltetec.client.model.MessageStatus

class ChatService(
    private val io: CoroutineDispatcher,
    internal val disappearing: DisappearingMessages?,
    private val now: () -> Long,
    private val awaitingAck: ConcurrentHashMap<String, Long>,
    private val changed: Channel<String>,
) {
    private companion object {
        const val ANNOUNCE_TTL_MS = 30_000L
    }

    // The relay accepted our frame: stop waiting for its ack and update the stored message.
    internal suspend fun accepted(localId: String) {
        // Removing first keeps expireUnacknowledged from flipping this message to UNCONFIRMED
        // afterwards.
        awaitingAck.remove(localId)
        // Best-effort only: a failure here must not skip the store update below.
        try {
            disappearing?.handedOver(localId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        val store = getMessages()
        val message = store.byId(localId) ?: return
        if (message.queued) store.setQueued(message.id, false)
        val next = MessageStatusRules.afterServerAccepted(message.status)
        if (next != message.status) store.setStatus(message.id, next)
        // trySend never suspends; if the channel cannot take the id, the notification is dropped.
        changed.trySend(localId)
    }

    // A frame still unacknowledged past the horizon is given up on: a stored row that is still
    // SENDING is flipped to UNCONFIRMED. Best-effort; failures other than cancellation are ignored.
    suspend fun expireUnacknowledged() = withContext(io) {
        try {
            val now = now()
            val store = getMessages()
            // Iterate a snapshot so removals during the loop cannot disturb iteration.
            for ((localId, at) in awaitingAck.entries.toList()) {
                // Expiry is strict: an entry stamped at 1,000 survives at 31,000 (elapsed equals
                // the TTL) and expires from 31,001.
                if (now - at <= ANNOUNCE_TTL_MS) continue
                // The two-argument remove succeeds only if the stored time is still this one, so
                // an entry re-registered with a newer time is also left alone.
                if (!awaitingAck.remove(localId, at)) continue // the relay ack raced us in
                if (store.storedStatus(localId) != MessageStatus.SENDING) continue
                store.setStatus(localId, MessageStatus.UNCONFIRMED)
                changed.trySend(localId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }
}
