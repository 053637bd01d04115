package net.peltetec.client.service

import java.util.concurrent.CancellationException
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.model.FileMime
import net.peltetec.client.model.FileStoreCodec
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.OutgoingFile
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.media.MediaChecks
import net.peltetec.client.service.media.PendingPhoto
import net.peltetec.client.util.hexToBytes
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Files incoming media and file payloads for a contact, dropping duplicates and anything that
 * arrives while a wipe is owed or the session is no longer current.
 */
class ChatService(
    private val core: CoreApi,
    private val checks: MediaChecks,
    private val wipeOwed: () -> Boolean,
    /** Whether incoming media is auto-downloaded; read per item like [wipeOwed]. */
    private val autoPreviews: () -> Boolean,
) {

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
        val c = getContacts().byIdentity(e.sender) ?: return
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
}
