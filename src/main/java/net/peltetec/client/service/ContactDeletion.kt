package net.peltetec.client.service

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

import net.peltetec.client.core.CoreApi
import net.peltetec.client.service.storage.MediaFiles
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.Purge
import net.peltetec.client.service.storage.ShareTemp
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Deletes a contact together with their messages (via [Purge.deleteContactAndMessages]), then
 * unpins their identity key and removes their media files, in-memory media, share temp files and
 * disappear timer.
 */
class ContactDeletion(
    private val contactsOf: () -> ContactService,
    private val messagesOf: () -> MessageStore,
    private val purgeOf: () -> Purge,
    private val core: CoreApi,
    private val mediaOf: () -> MediaFiles,
    private val memory: MediaMemory,
    private val shareTemp: ShareTemp,
    private val timers: TimerStore,
    private val forgetInApp: (String) -> Unit,
    // When none is given, every call shares one lock created here.
    private val contactsLock: () -> Mutex = Mutex().let { own -> { own } },
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Returns `false` if removing the contact's rows failed, otherwise `true` (also when the
     * contact was not found). Runs on [io] in a [NonCancellable] context and holds the contacts
     * lock while the rows are removed.
     */
    suspend fun delete(contactId: String): Boolean = withContext(io + NonCancellable) {
        // Runs in a NonCancellable context, so once started the whole deletion completes even if
        // the caller is cancelled.
        val mutex = contactsLock()
        mutex.lock()
        // The unlock sits in finally so a throw from removeRows cannot leave the contacts lock
        // held for later calls.
        val removal = try {
            removeRows(contactId)
        } finally {
            mutex.unlock()
        }
        // Null means a database failure; no unpinning or file cleanup runs then.
        if (removal == null) return@withContext false
        // A null key means the contact was not found, so there is nothing further to clean up.
        val remoteKey = removal.first ?: return@withContext true
        val media = removal.second
        // Unpin the contact's identity key.
        try {
            core.unpinPeerKey(remoteKey)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.MEDIA_REMOVE_FAILED)
        }
        // If media files cannot be reached, the loop below still forgets each id from memory.
        val files = try {
            mediaOf()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.MEDIA_REMOVE_FAILED)
            null
        }
        for (mediaId in media) {
            if (files != null) {
                try {
                    files.removeAllFor(mediaId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    RLog.w(LogEvent.MEDIA_REMOVE_FAILED)
                }
            }
            memory.forget(mediaId)
        }
        try {
            // Takes no contact id, so every share temp file is removed, not only this contact's.
            shareTemp.removeAll()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.MEDIA_REMOVE_FAILED)
        }
        try {
            timers.remove(contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.MEDIA_REMOVE_FAILED)
        }
        true
    }

    /**
     * Removes the contact and all its messages. Returns the contact's lowercased identity key (for
     * unpinning) and their referenced media ids, or a null key with no media if the contact was not
     * found. Returns null on a database failure.
     */
    private suspend fun removeRows(contactId: String): Pair<String?, List<String>>? {
        val contact = try {
            contactsOf().byId(contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.CONTACT_DELETE_FAILED)
            return null
        } ?: return Pair(null, emptyList())
        // Lowercased so unpinning does not depend on the stored key's letter case.
        val remoteKey = contact.identityKey.lowercase()
        // Called before the purge, so it runs even when the purge then fails.
        forgetInApp(contactId)
        return try {
            // Media ids are read first because the purge removes the message rows they come from.
            val media = messagesOf().idsFor(contactId)
            purgeOf().deleteContactAndMessages(contactId)
            Pair(remoteKey, media)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.CONTACT_DELETE_FAILED)
            null
        }
    }
}
