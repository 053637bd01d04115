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

    companion object {
        private val idRandom = java.security.SecureRandom()

        /** A fresh random id: 16 random bytes as a hex string. */
        internal fun freshRemoteId(): String {
            // 16 bytes give 128 random bits, which is 32 hex characters.
            val b = ByteArray(16).also(idRandom::nextBytes)
            return toHex(b)
        }
    }
}
