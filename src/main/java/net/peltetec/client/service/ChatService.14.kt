package net.peltetec.client.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.IncomingText
import net.peltetec.client.model.IncomingTimestamp
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessagePayload
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.hexToBytes
import net.peltetec.client.util.toHex

/**
 * The chat service: files ALREADY-DECRYPTED incoming messages (text/photo/voice), confirms them
 * to the entry service, and starts the countdown of timed messages shown while their chat is open.
 */
class ChatService(
    private val auth: AuthService,
    private val db: AppDatabase,
    private val core: CoreApi,
    private val crypto: CryptoManager,
    private val host: NetworkHost,
    private val activeAccount: StateFlow<String?>,
    private val now: () -> Long = System::currentTimeMillis,
    private val resolveIdentity: suspend (handle: String, domain: String) -> ContactCard?,
    private val onStored: (ContactEntity, ChatMessage) -> Unit = { _, _ -> },
    messageDao: MessageDao? = null,
    contactDao: ContactDao? = null,
    disappearingDao: DisappearingDao? = null,
    val chatTimers: ChatTimerService? = null,
    /** Tear down every live accept loop + endpoint — once per burst, no matter how many contacts. */
    private val closeAllCodes: suspend () -> Unit = {},
    /** Deliver one encoded payload over the entry server's message channel. */
    private val sendOnMsgChannel: suspend (payload: ByteArray, recipientIdentityKey: String) -> Unit = { _, _ -> },
    /** Resolve a handle at a mailbox domain from the welcome bundle alone (`Codes.PRE_RESOLVE`). */
    private val resolveViaWelcome: suspend (domain: String, handle: String) -> ContactCard? = { _, _ -> null },
    /** The entry domain. */
    private val entryDomain: () -> String = { "" },
    /** Asynchronous publish of our own key record. */
    private val publishOwnKeyRecordSoon: () -> Unit = {},
) {
    // The discovery/standing-edit facade lives in ContactService.kt; typed access to the DAOs
    // for everything else in here.
    internal val contacts = ContactService(
        auth, db, core, crypto, host, activeAccount, now, resolveIdentity,
        resolveViaWelcome, publishOwnKeyRecordSoon,
        contactDao ?: db.contactDao(), messageDao ?: db.messageDao(),
    )
    private val messages = MessageStore(contacts.contactDao, messageDao ?: db.messageDao(), now)

    private val disappearing = disappearingDao?.let {
        DisappearingMessages(
            messages, it,
            nowSecs = { now() / 1000 },
            account = { activeAccount.value },
        )
    }

    /** The id of the chat currently shown on screen (null = none): incoming timed messages are
     * counted from the instant they are FILED here while this equals their contact id. */
    @Volatile private var visibleContactId: String? = null

    /** Confirm a filed incoming message to our entry service. [remoteId] is non-null only when
     * the id passed [remoteIdOf]; nothing is confirmed once [isCurrent] turns false. */
    private fun confirm(c: ContactEntity, remoteId: String?, isCurrent: () -> Boolean) {
        if (remoteId != null && isCurrent()) core.markMessageSeen(c.identityKey, remoteId)
    }

    /** Shared post-filing work for every file* path: recency bookkeeping, marking the contact
     * established, and — for a timed incoming message WHILE its chat is open — the read start
     * (count starts at the instant of filing). The read start and the [onStored] notification
     * are fail-soft. */
    private suspend fun filed(c: ContactEntity, stored: ChatMessage) {
        contacts.touch(c.id, now())
        contacts.markEstablished(c.identityKey)
        // The read start only happens for a timed message whose chat is on screen at the moment of
        // filing; a chat opened later is not covered here.
        if (stored.expireSecs > 0 && visibleContactId == c.id) {
            try {
                disappearing?.messageDisplayed(c.id, stored.id)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // fail-soft
            }
        }
        try {
            onStored(c, stored)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // fail-soft
        }
    }

    /**
     * File an incoming binary message from a known contact: decode the [MessagePayload]
     * envelope, file it by kind, then zero the decoded bytes. [isCurrent] guards against filing
     * or confirming for a switched-away account.
     */
    internal suspend fun receiveBinary(e: CoreEvent.Message, isCurrent: () -> Boolean) {
        if (!isCurrent()) return
        // Messages from unknown senders are dropped before decoding and are never confirmed.
        val c = contacts.byIdentity(e.sender) ?: return // unknown sender
        val bytes = e.contentHex.hexToBytes()
        if (bytes == null) { // undecodable hex
            RLog.w(LogEvent.BINARY_UNREADABLE); return
        }
        try {
            val payload = MessagePayload.fromBinary(bytes)
            when (payload) {
                null -> RLog.w(LogEvent.BINARY_UNREADABLE)
                is MessagePayload.Text -> fileText(c, e, payload.text, isCurrent)
                is MessagePayload.Image -> fileMedia(c, e, MessageKind.PHOTO, payload.data, isCurrent)
                is MessagePayload.Voice -> fileMedia(c, e, MessageKind.VOICE, payload.data, isCurrent)
            }
        } finally {
            // Zeroing sits in finally so the decoded bytes are wiped even when decoding or filing
            // throws or is cancelled.
            bytes.fill(0)
        }
    }

    /** Validate a wire message id as an id we may ECHO to our entry service: it is lowercased
     * and dropped (null) unless it passes [ContactCard.isMessageIdHex]. */
    private fun remoteIdOf(messageId: String): String? {
        // Lowercasing first means the id that is checked and later echoed is always in lowercase
        // form.
        val id = messageId.lowercase()
        return id.takeIf { ContactCard.isMessageIdHex(it) }
    }

    companion object {
        private val idRandom = java.security.SecureRandom()

        /** A fresh random id: 16 random bytes as a hex string. */
        internal fun freshRemoteId(): String {
            // 16 bytes give 128 random bits, which is 32 hex characters.
            val b = ByteArray(16).also(idRandom::nextBytes)
            return toHex(b)
        }
    }

    /**
     * Size-bound, timestamp-clamp and file incoming text. [IncomingText.cap] is the single
     * bound authority.
     */
    private suspend fun fileText(
        c: ContactEntity, e: CoreEvent.Message, body: String, isCurrent: () -> Boolean,
    ) {
        val remoteId = remoteIdOf(e.messageId)
        val bound = IncomingText.cap(body)
        // The sender's timestamp is clamped against our own clock before it is stored.
        val stored = IncomingTimestamp.clamp(e.timestampMs, now())
        // The account is re-checked after each suspension point, because it may have switched
        // during the insert or the contact lookup.
        if (!isCurrent()) return
        val message = try {
            messages.insertIncoming(
                c.id, bound, stored, remoteId, e.expireSecs,
                MessageKind.TEXT,
                DisappearingMessages.incomingExpiry(e.expireSecs, now()),
            )
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // A failed insert leaves the message unconfirmed.
            return // storage failed → no confirm
        }
        if (!isCurrent()) return
        // Reap guard: the row must not outlive a contact deleted while the insert was in flight.
        if (message != null && !contactStillThere(c)) {
            try {
                messages.deleteIds(listOf(message.id))
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // best-effort
            }
            return
        }
        // The confirm comes before the null check, so a message whose insert returned no row is
        // still confirmed but gets no recency or read-start bookkeeping.
        confirm(c, remoteId, isCurrent)
        if (message == null) return // nothing was inserted
        filed(c, message)
    }

    /** Whether [c] is still stored; a failed lookup counts as still there. */
    private suspend fun contactStillThere(c: ContactEntity): Boolean =
        try {
            contacts.byId(c.id) != null
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // A failing lookup keeps the row, so it is confirmed and filed rather than deleted.
            true
        }

}
