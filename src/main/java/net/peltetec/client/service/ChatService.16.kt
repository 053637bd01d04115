package net.peltetec.client.service

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.CancellationException
import net.peltetec.client.core.CoreEvent
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.IncomingText
import net.peltetec.client.model.IncomingTimestamp
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.storage.MediaExt
import net.peltetec.client.service.storage.MediaVault
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog
import net.peltetec.client.util.hexToBytes
import net.peltetec.client.util.toHex

class ChatService(
    private val vaultOf: () -> MediaVault?,
    private val wipeOwed: () -> Boolean,
    private val now: () -> Long,
) {
    companion object {
        /** 16 random bytes from [idRandom], hex-encoded. */
        internal fun freshRemoteId(): String = ByteArray(16).also(idRandom::nextBytes).toHex()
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
        val c = getContacts().byIdentity(e.sender) ?: return
        val remoteId = remoteIdOf(e.messageId)
        // A repeated delivery with a known remote id is dropped; a null id skips this check.
        if (remoteId != null && getMessages().hasIncomingRemote(c.id, remoteId)) return

        // A negative expiry counts as none; the sender's timestamp is clamped
        // against the local clock.
        val expire = e.expireSecs.coerceAtLeast(0)
        val senderMs = IncomingTimestamp.clamp(e.timestampMs, now())
        // Re-checked after the suspending contact and duplicate lookups, since the wipe flag or
        // the gate may have changed meanwhile.
        if (wipeOwed() || !isCurrent()) return
        val stored = try {
            getMessages().insertIncoming(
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
                getMessages().deleteIds(listOf(stored.id))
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
        if (!getMessages().hasIncomingRemote(c.id, remoteId)) return false
        // Already stored: confirm it again.
        confirm(c, remoteId, isCurrent)
        return true
    }

    /** Store a received attachment in the vault and file it as its own row. */
    private suspend fun fileIncoming(
        c: ContactEntity, remoteId: String,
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
            getMessages().insertIncomingWithId(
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
        val raw = hexToBytes(hex) ?: return hex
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
}
