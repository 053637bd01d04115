package net.peltetec.client.service

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.peltetec.client.util.toHex

/**
 * The chat plumbing joining the local store, the crypto, the mailbox network, the push
 * agent, the protection, and the device safety store. Conversation state is published via
 * [contacts]/[sessions] for the UI; the per-event API is fire-and-forget like Messenger —
 * a failed send returns `false`, a user's auto-dismiss is exactly that, not an error.
 *
 * Drop handling is transactional in the only order that cannot lose a message: record the
 * mid-seen first, then stage and persist the new receive chain key, then let the delegate
 * persist the plaintext (and put its own notification on screen), and only then ack the
 * server. A process death between any two steps replays the drop instead of losing it against
 * an already-advanced key — see [handleDrop] and [Protection.onReceived].
 *
 * Everything below is serialized on one [serial] dispatcher: drops, user actions, and the
 * session edits arriving from the [UnifiedPush] agent task may all touch the same [Session]s,
 * and an [kotlinx.coroutines.sync.Mutex] would interleave a message's multi-step handling
 * (decrypt → stage → persist) with a concurrent one and fork a chain key.
 */
class ChatService(
    private val db: DatabaseService,
    private val circuits: CircuitStore,
    private val requests: RequestService,
    private val safety: SafetyStore,
    private val poll: BackgroundPollService,
    private val config: ConfigStore,
    private val delegate: ChatServiceDelegate,
    private val serviceScope: CoroutineScope,
) {
    /**
     * At most one task runs at a time on this view of the IO pool, so blocking store calls here
     * don't need a second thread.
     */
    private val serial = Dispatchers.IO.limitedParallelism(1)

    /**
     * Replace the whole list rather than mutating it, so collectors see each change as a new
     * value.
     */
    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Keyed by contact id; computeIfAbsent builds one client per contact, even when two callers
     * race for it.
     */
    private val mailboxClients = ConcurrentHashMap<String, RelayClient>()
    private val pendingOnion = ConcurrentHashMap<String, PendingOnionRotation>()
    /** Accepted-contact ids with at least one delivered message not yet marked as seen, so a mark can never wake a circuit for an idle contact. */
    private val pendingSeenMarks = ConcurrentHashMap.newKeySet<String>()

    init {
        // Init blocks and property initializers run in source order, so this must stay below the
        // maps and flows above, or reload would find them still null.
        reload()
    }

    /**
     * Drops go over a private relay connection; traffic analysis of which circuit a drop
     * arrived on must not reveal which conversation it's for.
     */
    internal fun mailbox(contact: Contact): RelayClient =
        mailboxClients.computeIfAbsent(contact.id) { RelayClient(circuits.circuit(contact)) }

    class SendRefusal(val contactId: String, val name: String) {
        // Keeps the contact out of logs.
        override fun toString(): String = "SendRefusal(redacted)"
    }

    companion object {
        private val idRandom = SecureRandom()

        /** A new random 128-bit remote id, hex-encoded. */
        internal fun freshRemoteId(): String {
            // 16 bytes give the 128 bits; SecureRandom is safe to share across threads.
            val bs = ByteArray(16)
            idRandom.nextBytes(bs)
            return bs.toHex()
        }
    }
}
