package net.peltetec.client.service

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.peltetec.client.core.ConnectionState
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreError
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.core.SendResult
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.ContactCard
import net.peltetec.client.model.DisappearingCopy
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.model.FileLimits
import net.peltetec.client.model.FileMime
import net.peltetec.client.model.FileStoreCodec
import net.peltetec.client.model.IncomingText
import net.peltetec.client.model.IncomingTimestamp
import net.peltetec.client.model.MessageExpiry
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessagePayload
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.OutgoingFile
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.media.AndroidMediaChecks
import net.peltetec.client.service.media.MediaChecks
import net.peltetec.client.service.media.PendingPhoto
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaVault
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.hexToBytes
import net.peltetec.client.util.toHex

class ChatService(
    private val core: CoreApi,
    private val contactsOf: () -> ContactService,
    private val messagesOf: () -> MessageStore,
    private val isConnected: () -> Boolean,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val disappearing: DisappearingMessages? = null,
    private val vaultOf: () -> MediaVault? = { null },
    private val checks: MediaChecks = AndroidMediaChecks,
    private val wipeOwed: () -> Boolean = { false },
    private val autoPreviews: () -> Boolean = { true },
    private val shownComposer: (ComposerState) -> ComposerState = { it },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onStored: (ContactEntity, ChatMessage) -> Unit = { _, _ -> },
    private val onOpened: (String) -> Unit = {},
) {
    /** A send that was turned away, for the UI to report. */
    class SendRefusal(val contactId: String, val name: String) {
        // Keeps the contact name out of logs.
        override fun toString() = "SendRefusal(redacted)"
    }

    @Volatile private var recipientContactId: String? = null

    @Volatile private var visibleContactId: String? = null

    private val sends = StoredSends(core, vaultOf)
    val deliveries = DeliveryTracker()

    private val refusals = MutableSharedFlow<SendRefusal>(extraBufferCapacity = 8)
    val sendRefusals: SharedFlow<SendRefusal> = refusals.asSharedFlow()

    private val sendLock = Mutex()

    /** Send times of messages still awaiting acknowledgement. */
    private val awaitingAck = ConcurrentHashMap<String, Long>()

    private val changed = Channel<String>(Channel.UNLIMITED)
    val statusChanges: Flow<String> = changed.receiveAsFlow()

    companion object {
        const val ACK_TIMEOUT_MS = 30_000L
        const val MAX_SEND_ATTEMPTS = 3
        private val idRandom = SecureRandom()

        /** Random 128-bit id, hex encoded. */
        internal fun freshRemoteId(): String = ByteArray(16).also(idRandom::nextBytes).toHex()
    }

    private val contacts: ContactService get() = contactsOf()
    private val messages: MessageStore get() = messagesOf()

    /** Runs [block], returning [refused] if it throws anything but cancellation. */
    private fun <T> failClosed(refused: T, block: () -> T): T = try {
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (t: Throwable) {
        refused
    }

    private fun surfaceRefusal(contactId: String, name: String) {
        // Buffered and best-effort.
        refusals.tryEmit(SendRefusal(contactId, name))
    }

    /** True if any send is still within its acknowledgement window. */
    fun hasSendsAwaitingAck(): Boolean {
        val clock = now()
        return awaitingAck.values.any { clock - it <= ACK_TIMEOUT_MS }
    }

    fun lastRecipient(): String? = recipientContactId

    fun setVisible(contactId: String, visible: Boolean) {
        if (visible) visibleContactId = contactId else if (visibleContactId == contactId) visibleContactId = null
    }

    private fun timerOn(contactId: String): Boolean =
        disappearing?.timers?.isOn(contactId) == true

    fun contactDeleted(contactId: String) {
        if (recipientContactId == contactId) recipientContactId = null
        if (visibleContactId == contactId) visibleContactId = null
    }

    fun forget() {
        deliveries.reset()
        awaitingAck.clear()
        recipientContactId = null
        visibleContactId = null
    }

    /**
     * Routes one core event to the handler that applies it; other events are ignored.
     * Cancellation propagates; any other failure is logged, so one bad event does not stop
     * later ones.
     */
    suspend fun onEvent(e: CoreEvent, isCurrent: () -> Boolean = { true }) {
        withContext(io) {
            try {
                when (e) {
                    is CoreEvent.Message -> if (e.binary) receiveBinary(e, isCurrent) else receiveText(e, isCurrent)
                    is CoreEvent.FileReceived -> receiveFile(e, isCurrent)
                    is CoreEvent.FileBlocked -> receiveBlockedFile(e, isCurrent)
                    is CoreEvent.Receipt -> receipt(e, isCurrent)
                    is CoreEvent.TimerChanged -> timerChanged(e, isCurrent)
                    // The relay took a sent frame: settle the send registered under its id.
                    is CoreEvent.ServerAccepted -> if (isCurrent()) deliveries.ack(e.messageId)?.let { accepted(it) }
                    // Back online: queued intros are armed on the core again.
                    is CoreEvent.State -> if (e.state == ConnectionState.CONNECTED) rearmIntros(isCurrent)
                    CoreEvent.Reconnected -> rearmIntros(isCurrent)
                    else -> Unit
                }
            } catch (c: CancellationException) {
                throw c
            } catch (ex: Exception) {
                RLog.w(LogEvent.CHAT_EVENT_FAILED)
            }
        }
    }

    private suspend fun contactAndState(contactId: String): Pair<ContactEntity, ComposerState>? =
        try {
            val contact = contacts.byId(contactId) ?: return null
            contact to composerFor(contact)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            null
        }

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

    /**
     * Share a file. Reports a reason to show, or null.
     */
    suspend fun sendFile(contactId: String, name: String, mime: String, data: ByteArray): String? =
        withContext(io + NonCancellable) {
            // When no contact and state are found, null is returned with no reason to show.
            val (c, state) = contactAndState(contactId) ?: return@withContext null
            if (state == ComposerState.KeyRejected) {
                return@withContext "Can't send: their keys don't match"
            }

            var safeName = try {
                core.sanitiseFileName(name)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                "file"
            }
            // The sanitiser can return an empty name, and the fallback keeps every stored file
            // named.
            if (safeName.isEmpty()) safeName = "file"
            val safeMime = FileMime.advisory(mime)

            if (!FileLimits.fits(data.size, safeName, safeMime)) {
                return@withContext "This file is too large to send. Files can be up to about 4 MB."
            }
            // Any failure of the check counts as a rejection, so a file whose check throws is
            // never sent.
            val rejected = try {
                core.fileCheck(safeName, data)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                1
            }
            // A refusal returns null, so no reason string is reported for it.
            if (rejected != 0) {
                surfaceRefusal(contactId, safeName)
                return@withContext null
            }

            val secs = disappearing?.outgoingSecs(contactId) ?: 0
            val fileBytes = FileStoreCodec.encode(
                OutgoingFile(safeName, safeMime, secs, data),
            )
            try {
                // Sending a file is sending a message that carries it. They are
                // one operation — the bytes are written before the row exists,
                // the row is never visible before its file is on disk, and the
                // file is kept only if the message survives. Nothing reaches
                // the transport until all of that has happened.
                sendMedia(c, state, MessageKind.FILE, safeName, fileBytes, "Couldn't store this file")
            } finally {
                // The envelope was a copy. It is zeroed now, rather than left
                // for the collector.
                fileBytes.fill(0)
            }
        }

    /**
     * Store [plain] as the media of a new outgoing message, insert its row and,
     * when the session is secure, deliver it. Reports a reason to show, or null.
     */
    internal suspend fun sendMedia(
        c: ContactEntity,
        state: ComposerState,
        kind: MessageKind,
        text: String,
        plain: ByteArray,
        writeFailed: String,
        beforeRow: (String) -> Unit = {},
    ): String? {
        // A kind with no media extension is refused before anything is written.
        val ext = net.peltetec.client.service.storage.MediaExt.of(kind)
            ?: return writeFailed
        val vault = try {
            vaultOf()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return writeFailed
        // Do not start storing while a wipe is pending.
        if (wipeOwed()) return writeFailed
        // The file id doubles as the message id, so one id is enough to remove both the stored
        // file and its row.
        val fileId = java.util.UUID.randomUUID().toString()
        val written = try {
            vault.write(c.id, fileId, ext, plain)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        if (!written) {
            RLog.w(LogEvent.MEDIA_SAVE_FAILED)
            return writeFailed
        }
        // A wipe started while the file was being written; the file has to go too.
        if (wipeOwed()) {
            try {
                vault.delete(fileId)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
            }
            return writeFailed
        }

        // The timer is read again here because this method can be called without sendFile.
        val secs = disappearing?.outgoingSecs(c.id) ?: 0
        // Lets the caller know the id before the row exists; its failures are ignored.
        try {
            beforeRow(fileId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        val msg = try {
            messages.insertOutgoingWithId(fileId, c.id, kind, text, now(), secs)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancelled while the row was being persisted. Nothing is holding
            // the file any longer — without this it survives the process, with
            // no row referencing it.
            try { vault.delete(fileId) } catch (e2: kotlinx.coroutines.CancellationException) { throw e2 } catch (e2: Exception) {}
            throw e
        } catch (e: Exception) {
            // No row, so no message; the file goes too.
            try {
                vault.delete(fileId)
            } catch (e2: kotlinx.coroutines.CancellationException) {
                throw e2
            } catch (e2: Exception) {
            }
            return "Couldn't save this message securely"
        }
        // A wipe may have started while the row was being persisted; drop the
        // file and its row.
        if (wipeOwed()) {
            discardMedia(fileId, vault)
            return writeFailed
        }
        // Once the row exists, null is returned even if touching the contact or delivering fails;
        // those failures are swallowed.
        try {
            // Sending media is activity too.
            contacts.touch(c.id, now())
            // Deliver the message only when the session is secure.
            sendLock.withLock {
                // Outside a secure session the row stays stored but is not delivered.
                if (state == ComposerState.Secure) deliver(msg.id, c)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Remove a stored file and the message row that points at it.
     */
    private suspend fun discardMedia(fileId: String, vault: MediaVault) {
        try {
            vault.delete(fileId)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
        }
        // The row delete still runs when the file delete failed, and a failure of either is
        // ignored.
        try {
            messages.deleteIds(listOf(fileId))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Nothing to undo.
        }
    }


    /**
     * True when the composer state for the contact, derived at the moment of sending,
     * is [ComposerState.Secure].
     */
    private suspend fun canSendNow(c: ContactEntity): Boolean =
        composerFor(c) == ComposerState.Secure

    /**
     * While the contact's timer is off, sends the first outgoing message as the intro
     * through [CoreApi.setIntro] and records the returned message id as its remote id.
     * Does nothing when the text is too long, carries a legacy payload prefix, another
     * outgoing message already has a remote id, or the message is no longer queued.
     */
    private suspend fun setIntroIfFirst(m: ChatMessage, c: ContactEntity) {
        if (timerOn(c.id)) return
        val text = m.text
        // Texts over 1024 bytes are not sent as an intro.
        if (text.toByteArray(Charsets.UTF_8).size > 1024) return
        // Texts with a legacy payload prefix are not sent as an intro.
        if (MessagePayload.hasLegacyPrefix(text)) return
        // Once an outgoing message has a remote id, the intro has already been sent.
        val store = messages
        if (store.hasOutgoingWithRemoteId(c.id)) return
        // Read fresh, so a message that was dequeued or deleted after m was taken is not sent as
        // the intro.
        if (store.byId(m.id)?.queued != true) return
        // A null or non-hex id leaves the message without a remote id. Ids are lowercased before
        // the check, so stored ids are lowercase.
        val messageId = core.setIntro(c.identityKey, text)
            ?.lowercase()
            ?.takeIf { ContactCard.isMessageIdHex(it) }
            ?: return
        // The intro is always stored as read-once.
        store.setRemoteId(
            id = m.id,
            remoteId = messageId,
            expireSecs = m.expireSecs,
            intro = true,
        )
    }

    /**
     * Delivers one queued outgoing message. The message is read fresh; if it is no
     * longer an outgoing, queued message in the sending state, nothing is done. The
     * wire is taken from [preloaded] when its id matches, otherwise it is loaded from
     * the stored sends. Returns false when the stored wire is locked, true otherwise.
     * A stored wire that is gone dequeues the message and marks it failed.
     */
    private suspend fun deliver(
        localId: String,
        c: ContactEntity,
        preloaded: Pair<String, Wire>? = null,
    ): Boolean {
        val store = messages
        // A deleted message counts as handled; only a locked wire makes this return false.
        val current = store.byId(localId) ?: return true
        if (!current.isFromMe || !current.queued || current.status != MessageStatus.SENDING) return true
        // A preloaded wire that belongs to another message is ignored, and the wire is loaded
        // instead.
        val wire = preloaded?.takeIf { it.first == current.id }?.second
            ?: when (val loaded = sends.load(current)) {
                is StoredLoad.Ready -> loaded.wire
                // The message stays queued and in the sending state.
                StoredLoad.Locked -> return false
                StoredLoad.Gone -> {
                    // Once dequeued, the check above stops any later delivery of this message.
                    store.setQueued(current.id, false)
                    failIfSending(current.id)
                    return true
                }
            }
        try {
            deliverWire(current, c, wire)
        } finally {
            // The wire is wiped even when delivery throws, and the exception still propagates.
            wire.wipe()
        }
        return true
    }

    private suspend fun deliverWire(current: ChatMessage, c: ContactEntity, wire: Wire) {
        val messages = messages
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
                val goingOff = firstAttempt && DisappearingTimer.from(attempt.expireSecs).let { it != null && it != DisappearingTimer.OFF }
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
        messages.recordSendFailure(
            m.id,
            failures,
            failures >= MAX_SEND_ATTEMPTS,
        )
    }

    private suspend fun taken(localId: String, remoteId: String, expireSecs: Int, firstSend: Boolean = false) {
        val store = messages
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
        val store = messages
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
            val store = messages
            // Iterate a snapshot so removals during the loop cannot disturb iteration.
            for ((localId, at) in awaitingAck.entries.toList()) {
                // Expiry is strict: an entry stamped at 1,000 survives at 31,000 (elapsed equals
                // the TTL) and expires from 31,001.
                if (now - at <= ACK_TIMEOUT_MS) continue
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


    /** Delivers one contact's drainable messages in order. Does nothing unless sending is
     *  allowed right now; stops as soon as [isCurrent] turns false or a delivery fails.
     *  [preloaded] is handed to every delivery. */
    private suspend fun drainLocked(
        c: ContactEntity,
        isCurrent: () -> Boolean = { true },
        preloaded: Pair<String, Wire>? = null,
    ) {
        // Checked once per drain, not per message.
        if (!canSendNow(c)) return
        for (message in messages.drainable(c.id)) {
            // Checked before every delivery, including the first, so a contact that stops being
            // current gets no further sends.
            if (!isCurrent()) return
            // Stops at the first failed delivery so no later message is sent ahead of one that did
            // not go out.
            if (!deliver(message.id, c, preloaded)) return
        }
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
                    val payload = if (message.kind.isMedia) {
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
                        drainLocked(contact, preloaded = payload)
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
                        msg.kind.isMedia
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
                            store.setRemoteId(msg.id, remoteId, msg.expireSecs, acceptedAt = now())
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
            val intro = messages.drainable(contactId).firstOrNull { it.isIntro && it.remoteId != null && !predatesLastRotation(it) }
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

    /**
     * The contact's name is only passed as a hint for a fresh conversation:
     * never established, no session and no incoming messages.
     */
    private suspend fun composerFor(
        c: ContactEntity,
        shown: ComposerState? = null,
    ): ComposerState {
        val hasSession = core.hasSession(c.identityKey)
        val nameHint = if (c.everEstablished || hasSession) null
            else if (messages.hasIncoming(c.id)) null else c.displayName
        return ComposerState.derive(
            transport = if (isConnected()) ConnectionState.CONNECTED else core.connectionState(),
            hasSession = hasSession,
            keyState = core.peerKeyState(c.identityKey),
            mismatchSaved = c.keyMismatchAt != null,
            awaitingName = nameHint,
            waitingName = c.displayName,
            shown = shown,
        )
    }

    /** Marks unread incoming messages as seen while [isCurrent] holds. A
     *  message with a remote id stays unseen if its read receipt is refused. */
    private suspend fun markRead(c: ContactEntity, isCurrent: () -> Boolean) {
        for ((id, remoteId) in messages.unreadIncoming(c.id)) {
            // Checked before each message, so leaving the conversation stops marking partway
            // through the list.
            if (!isCurrent()) return
            // A refused receipt leaves the message unseen, so a later pass retries it.
            if (remoteId != null && !core.sendReadReceipt(c.identityKey, remoteId)) continue
            messages.markSeen(id)
        }
    }

    suspend fun composerState(contactId: String, shown: ComposerState? = null): ComposerState =
            // Keep-on-error: a transient contact-store miss must not flip
            // a conversation to generic offline lines.
            withContext(io) {
                // On a failed lookup the previously shown state is kept; Waiting(null) is used
                // only when nothing was shown.
                val fallback = shown ?: ComposerState.Waiting(null)
                shownComposer(try {
                    // A contact id that is not found gives Offline, not the fallback.
                    contacts.byId(contactId)?.let { composerFor(it, shown) }
                        ?: ComposerState.Offline
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    fallback
                })
            }

    /** Recovery of in-progress sends: a started, unaccepted send that a
     *  later key event predates fails; other unaccepted sends are requeued;
     *  accepted sends become unconfirmed. */
    suspend fun recoverInterruptedSends() {
        withContext(io) {
            val history = messages
            for (m in history.sending()) {
                // Queued messages are left alone; the next drain sends them.
                if (m.queued) continue
                if (m.acceptedAt == null && m.firstAttemptAt != null) {
                    val event = history.lastKeyEvent(m.contactId)
                    // A key event at the same millisecond as the first attempt also counts as
                    // predating it, so the send fails.
                    if (event != null && m.firstAttemptAt <= event) {
                        history.setStatus(m.id, MessageStatus.FAILED)
                        continue
                    }
                }
                if (m.acceptedAt == null) history.requeue(m.id) // unsent work reruns
                else history.setStatus(m.id, MessageStatus.UNCONFIRMED)
            }
        }
    }

// ── Receipts / timers ────────────────────────────────────────────────────

    internal suspend fun receipt(e: CoreEvent.Receipt, isCurrent: () -> Boolean) {
        if (!isCurrent()) return
        val messages = messages
        val contact = contacts.byIdentity(e.sender) ?: return
        val messageId = e.messageId.lowercase()
        messages.byRemoteId(messageId)
            .filter { it.isFromMe && it.contactId == contact.id }
            .forEach {
                // A stale check here returns from receipt itself, so messages not yet visited are
                // left unchanged.
                if (!isCurrent()) return
                awaitingAck.remove(it.id)
                if (it.queued) messages.setQueued(it.id, false)
                val next = MessageStatusRules.afterReceipt(it.status, e.kind)
                // Writes only when the rules change the status, so repeat receipts cost nothing.
                if (next != it.status) messages.setStatus(it.id, next)
            }
    }

    internal suspend fun timerChanged(e: CoreEvent.TimerChanged, isCurrent: () -> Boolean) {
        // With no app context, timer events are ignored.
        val timer = disappearing ?: return
        if (!isCurrent()) return
        val contact = contacts.byIdentity(e.peer) ?: return
        // Checked again because the contact lookup suspends.
        if (!isCurrent()) return
        timer.timerChanged(contact.id, contact.displayName, e.secs, e.byMe)
    }

    // ── Re-arm queued intros, one per contact ───────────────────────────────

    internal suspend fun rearmIntros(isCurrent: () -> Boolean) {
        // After sorting by createdAt, only each contact's oldest queued intro is re-armed; a
        // contact whose lookup fails still counts as seen.
        val seen = HashSet<String>()
        messages.sending()
            .filter {
                it.queued && it.isIntro && it.remoteId != null &&
                    !timerOn(it.contactId) && !predatesLastRotation(it)
            }
            .sortedBy { it.timestampMs }
            .forEach { buffered ->
                if (seen.add(buffered.contactId)) {
                    val contact = contacts.byId(buffered.contactId) ?: return@forEach
                    if (!isCurrent()) return
                    // The filter above ensures remoteId is non-null.
                    core.setIntroWithId(contact.identityKey, buffered.text, buffered.remoteId!!)
                }
            }
    }

    // ── Receiving ───────────────────────────────────────────────────────────

    internal suspend fun receiveText(e: CoreEvent.Message, isCurrent: () -> Boolean) {
        if (!isCurrent()) return
        val contact = contacts.byIdentity(e.sender) ?: return  // unknown sender → drop
        val body = decodeText(e.contentHex)
        fileText(contact, e, body, isCurrent)
    }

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
        // A message filed while its chat is on screen is read there, as opening the chat reads it.
        if (visibleContactId == c.id) {
            try {
                markRead(c) { visibleContactId == c.id }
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


    /**
     * Takes ownership of `raw`: it is zeroed before return, so callers must not use it afterwards.
     */
    private suspend fun fileMedia(
        c: ContactEntity,
        e: CoreEvent.Message,
        kind: MessageKind,
        raw: ByteArray,
        isCurrent: () -> Boolean,
    ) {
        try {
        val remoteId = remoteIdOf(e.messageId)
        if (wipeOwed() || !isCurrent()) return
        // A duplicate returns without a second confirm.
        if (alreadyFiled(c, remoteId, isCurrent)) return

        // Judge, then build the buffer to file: with auto-download off a photo is held
        // wrapped and voice is copied as is; with it on, the media checks accept it.
        // The core's media check takes 1 for a photo and 2 for anything else.
        val image = kind == MessageKind.PHOTO
        val mediaKind = if (image) 1 else 2
        val auto = autoPreviews()
        // A failing check counts as a rejection, but cancellation is rethrown so the coroutine
        // still stops.
        val allowed = try { core.mediaCheck(mediaKind, raw) } catch (ce: CancellationException) { throw ce } catch (ignored: Throwable) { false }
        val stored = when {
            !allowed -> null
            !auto && image -> PendingPhoto.wrap(raw)
            // The copy gives `stored` its own buffer, and each buffer is zeroed by its own
            // `finally`.
            !auto -> raw.copyOf()
            image -> checks.acceptImage(raw)
            else -> checks.acceptVoice(raw)
        }
        if (stored != null) {
            try {
                fileIncoming(c, remoteId, kind, "", e.timestampMs, e.expireSecs, stored, isCurrent)
            } finally {
                stored.fill(0)
            }
        } else {
            RLog.w(LogEvent.MEDIA_DROPPED)
            // Dropped media still gets its receipt confirmed.
            confirm(c, remoteId, isCurrent)
        }
        } finally {
            // Zero `raw` on every exit so no early return leaves media plaintext in memory.
            raw.fill(0)
        }
    }

    /**
     * A `FileReceived`: decodes the hex payload, wraps it with the sender's advisory MIME
     * and files it through [fileIncoming].
     */
    suspend fun receiveFile(e: CoreEvent.FileReceived, isCurrent: () -> Boolean) {
        // Unknown senders are dropped silently.
        if (!isCurrent()) return
        val c = contacts.byIdentity(e.sender) ?: return
        val remoteId = remoteIdOf(e.messageId)
        if (wipeOwed() || !isCurrent()) return
        if (alreadyFiled(c, remoteId, isCurrent)) return

        // The payload must decode; malformed hex is dropped.
        val bytes = e.contentHex.hexToBytes() ?: run { RLog.w(LogEvent.BINARY_UNREADABLE); return }
        try {
            // Expiry is clamped at zero; the payload is stored with the sender's advisory MIME.
            val expire = e.expireSecs.coerceAtLeast(0)
            val container = FileStoreCodec.encode(OutgoingFile(e.name, FileMime.advisory(e.mime), expire, bytes))
            try {
                fileIncoming(c, remoteId, MessageKind.FILE, e.name, e.timestampMs, expire, container, isCurrent)
            } finally {
                container.fill(0)
            }
        } finally {
            // The decoded payload is zeroed on every exit.
            bytes.fill(0)
        }
    }

    // ---- incoming: file received messages into the message store -------------
    /**
     * File a blocked-file notice as a message row with no media.
     *
     * @param isCurrent gates the filing; it is checked before the contact
     *   lookup and again before the store write.
     */
    internal suspend fun receiveBlockedFile(e: CoreEvent.FileBlocked, isCurrent: () -> Boolean) {
        if (wipeOwed() || !isCurrent()) return
        val c = contacts.byIdentity(e.sender) ?: return
        val remoteId = remoteIdOf(e.messageId)
        // A repeated delivery with a known remote id is dropped; a null id skips this check.
        if (remoteId != null && messages.hasIncomingRemote(c.id, remoteId)) return

        // A negative expiry counts as none; the sender's timestamp is clamped
        // against the local clock.
        val expire = e.expireSecs.coerceAtLeast(0)
        val senderMs = IncomingTimestamp.clamp(e.timestampMs, now())
        // Re-checked after the suspending contact and duplicate lookups, since the wipe flag or
        // the gate may have changed meanwhile.
        if (wipeOwed() || !isCurrent()) return
        val stored = try {
            messages.insertIncoming(
                c.id,
                IncomingText.cap(e.name),
                senderMs,
                remoteId,
                expire,
                MessageKind.BLOCKED_FILE,
                DisappearingMessages.incomingExpiry(expire, now()),
            )
        } catch (ex: CancellationException) {
            // Cancellation must propagate; any other insert failure drops the notice silently.
            throw ex
        } catch (ex: Exception) {
            return
        }
        stored ?: return
        // Keep the row only if the contact still exists; otherwise remove it again.
        if (!contactStillThere(c)) {
            try {
                messages.deleteIds(listOf(stored.id))
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
            }
            return
        }
        filed(c, stored)
    }

    /** Whether a message with [remoteId] is already stored for [c]; if so it is
     *  confirmed again. A null [remoteId] never matches. */
    private suspend fun alreadyFiled(c: ContactEntity, remoteId: String?, isCurrent: () -> Boolean): Boolean {
        if (remoteId == null) return false
        if (!messages.hasIncomingRemote(c.id, remoteId)) return false
        // Already stored: confirm it again.
        confirm(c, remoteId, isCurrent)
        return true
    }

    /** Store a received attachment in the vault and file it as its own row. */
    private suspend fun fileIncoming(
        c: ContactEntity, remoteId: String?,
        kind: MessageKind, text: String,
        senderMs: Long, expireSecs: Int,
        plain: ByteArray, isCurrent: () -> Boolean,
    ) {
        val vault = vaultOf() ?: return
        val ext = MediaExt.of(kind) ?: return
        if (wipeOwed() || !isCurrent()) return
        // The file is written first under a fresh id, which the row then takes
        // as its own id.
        val mediaId = UUID.randomUUID().toString()
        // The file goes in first so the row inserted below, which takes mediaId as its id, only
        // exists once its media is on disk.
        if (!vault.write(c.id, mediaId, ext, plain)) {
            RLog.w(LogEvent.MEDIA_SAVE_FAILED)
            return
        }
        // Re-check after the write; drop the file if the wipe or the gate changed.
        if (wipeOwed() || !isCurrent()) {
            try {
                vault.delete(mediaId)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
            }
            return
        }

        val clampedSent = IncomingTimestamp.clamp(senderMs, now())
        val stored = try {
            messages.insertIncomingWithId(
                mediaId, c.id, kind,
                text, clampedSent, remoteId, expireSecs,
                DisappearingMessages.incomingExpiry(expireSecs, now()),
            )
        } catch (e: Exception) {
            // This also catches CancellationException, so the vault file is removed before a
            // cancellation is rethrown below; the row never took this id, so nothing references
            // the file.
            try {
                vault.delete(mediaId)
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
            }
            if (e is CancellationException) throw e
            RLog.w(LogEvent.MEDIA_SAVE_FAILED)
            return
        }
        if (stored == null) {
            // No row was stored, so nothing references the file.
            vault.delete(mediaId)
        }
        // A wipe is owed: discard the stored media and do not confirm.
        if (wipeOwed()) {
            if (stored != null) discardMedia(mediaId, vault)
            return
        }
        // No longer current: the stored row and file are kept, but nothing is confirmed or filed.
        if (!isCurrent()) {
            return
        }
        // Discard the media if the contact was removed meanwhile.
        if (stored != null && !contactStillThere(c)) {
            discardMedia(mediaId, vault)
            return
        }
        // Confirm after the insert.
        confirm(c, remoteId, isCurrent)
        // Confirmation happens even when no row was stored; only the filing needs a row.
        if (stored == null) return
        filed(c, stored)
    }

    private fun decodeText(hex: String): String {
        // Input that is not valid hex is returned unchanged rather than dropped.
        val raw = hex.hexToBytes() ?: return hex
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw))
                .toString()
        } catch (e: CharacterCodingException) {
            // Not valid UTF-8: keep the hex as given.
            hex
        } finally {
            // Runs on both paths, so the decoded bytes are cleared whether decoding succeeded or
            // not.
            raw.fill(0)
        }
    }

    /** Outcome of one attempt. */
    private sealed interface Attempt {
        data object Broken : Attempt

        data class Refused(val code: Int) : Attempt

        data class Taken(val remoteId: String, val expireSecs: Int) : Attempt {
            // Keeps the remote id out of logs.
            override fun toString(): String = "Taken(redacted)"
        }
    }
}
