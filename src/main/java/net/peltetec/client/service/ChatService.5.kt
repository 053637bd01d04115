package net.peltetec.client.service

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreError
import net.peltetec.client.core.SendResult
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.toHex

class ChatService(
    private val core: CoreApi,
    private val disappearing: DisappearingMessages? = null,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val sends: StoredSends,
    private val deliveries: DeliveryTracker,
) {
    private val awaitingAck = ConcurrentHashMap<String, Long>()

    private suspend fun deliverWire(current: ChatMessage, c: ContactEntity, wire: Wire) {
        val messages = getMessages()
        // Read before markAttempt records this attempt.
        val firstAttempt = current.firstAttemptAt == null
        messages.markAttempt(current.id, now())
        val introLike = current.isIntro || current.introDropped
        val stale = introLike && predatesLastRotation(current)
        if (stale) messages.dropIntro(current.id)
        // Only a non-stale intro-like text keeps its existing remote id; a stale one was just
        // dropped and gets no reuse.
        val reuse = if (introLike && wire is Wire.Text && !stale) current.remoteId else null
        var attempt: Attempt = Attempt.Broken
        try {
            if (!firstAttempt) {
                // Retries mint a new remote id unless an intro id is being reused.
                val minted = reuse ?: freshRemoteId()
                val code = sends.retryWire(c.identityKey, wire, current.expireSecs, minted)
                // A return code of 0 means the retry was taken; any other value is a refusal code.
                attempt = if (code == 0) Attempt.Taken(minted, current.expireSecs) else Attempt.Refused(code)
            } else {
                attempt = when (val r = if (reuse != null && wire is Wire.Text) {
                    core.sendMessageUsingId(c.identityKey, wire.text, reuse)
                } else {
                    sends.first(c.identityKey, wire)
                }) {
                    is SendResult.Sent -> Attempt.Taken(r.messageId.lowercase(), r.expireSecs)
                    is SendResult.Failed -> Attempt.Refused(r.code)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being counted as a broken
            // attempt and a send failure.
            throw e
        } catch (e: Exception) {
            attempt = Attempt.Broken
        } finally {
            // Wiped in finally so the payload is cleared on success, refusal, error and
            // cancellation alike.
            wire.wipe()
        }

        when (attempt) {
            is Attempt.Taken -> {
                // Only a first send with a live timer announces it; otherwise the
                // message keeps its own expiry.
                val goingOff = firstAttempt && DisappearingTimer.from(attempt.expireSecs) != null
                if (goingOff) {
                    taken(current.id, attempt.remoteId, attempt.expireSecs, firstSend = true)
                } else {
                    taken(current.id, attempt.remoteId, current.expireSecs)
                }
            }
            is Attempt.Refused -> {
                RLog.w(LogEvent.SEND_FAILED, CoreError.from(attempt.code))
                when (attempt.code) {
                    // Peer key not trusted (yet): put the message back in the queue.
                    CoreError.PEER_KEY_UNVERIFIED.code, CoreError.PEER_KEY_REJECTED.code ->
                        messages.requeue(current.id)
                    // Too large: terminal.
                    CoreError.FILE_TOO_LARGE.code -> failIfSending(current.id)
                    // Blocked: terminal, and the refusal is shown to the user.
                    CoreError.FILE_BLOCKED.code -> {
                        failIfSending(current.id)
                        surfaceRefusal(current.contactId, current.text)
                    }
                    else -> countFailure(current)
                }
            }
            Attempt.Broken -> {
                RLog.w(LogEvent.SEND_FAILED)
                countFailure(current)
            }
        }
    }

    private suspend fun countFailure(m: ChatMessage) {
        // With MAX_SEND_ATTEMPTS = 3, a message at 2 failures records 3 and is flagged as final.
        val failures = m.sendFailures + 1
        getMessages().recordSendFailure(
            m.id,
            failures,
            failures >= MAX_SEND_ATTEMPTS,
        )
    }

    private suspend fun taken(localId: String, remoteId: String, expireSecs: Int, firstSend: Boolean = false) {
        val store = getMessages()
        val l = now()
        try {
            store.setRemoteId(localId, remoteId, expireSecs, acceptedAt = l)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Fall back to only marking the message as accepted.
            try {
                store.setAccepted(localId, l)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        // Errors from the disappearing hook are swallowed so the message is still registered for
        // delivery below.
        if (firstSend) disappearing?.let {
            try {
                it.firstSendAccepted(localId, expireSecs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
        // Uses the same timestamp as acceptedAt.
        awaitingAck[localId] = l
        // When register returns true, the message is marked accepted right away.
        if (deliveries.register(remoteId, localId)) accepted(localId)
    }

    companion object {
        private const val MAX_SEND_ATTEMPTS = 3
        internal fun freshRemoteId(): String = ByteArray(16).also(idRandom::nextBytes).toHex()
    }
}
