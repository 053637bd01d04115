package net.peltetec.client.service

import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import net.peltetec.client.core.CoreApi
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.ComposerState
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.service.media.AndroidMediaChecks
import net.peltetec.client.service.media.MediaChecks
import net.peltetec.client.service.storage.MediaVault
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.util.toHex

internal class ChatService(
    private val core: CoreApi,
    private val contactsOf: () -> ContactService,
    private val messagesOf: () -> MessageStore,
    private val isConnected: () -> Boolean,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val disappearing: DisappearingMessages? = null,
    private val vaultOf: () -> MediaVault? = { null },
    private val checks: MediaChecks = AndroidMediaChecks,
    private val wipeOwed: () -> Boolean = { false },
    private val autoPreviews: () -> Boolean? = { null },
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

    private suspend fun contactAndState(contactId: String): Pair<ContactEntity, ComposerState>? =
        try {
            val contact = contacts.byId(contactId) ?: return null
            contact to composerFor(contact)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Exception) {
            null
        }
}
