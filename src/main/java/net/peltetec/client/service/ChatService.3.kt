package net.peltetec.client.service

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.peltetec.client.core.CoreApi
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.FileLimits
import net.peltetec.client.model.FileMime
import net.peltetec.client.model.FileStoreCodec
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.OutgoingFile
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.storage.MediaVault
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

class ChatService(
    private val core: CoreApi,
    private val vaultOf: () -> MediaVault?,
    private val wipeOwed: () -> Boolean,
    private val io: CoroutineDispatcher,
    private val disappearing: DisappearingMessages?,
    private val now: () -> Long,
) {
    // Serialises deliveries.
    private val sendLock = Mutex()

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

}
