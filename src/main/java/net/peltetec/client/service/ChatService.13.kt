package net.peltetec.client.service

import java.util.concurrent.ConcurrentHashMap
import net.peltetec.client.core.CoreApi
import net.peltetec.client.core.CoreEvent

class ChatService(
    private val core: CoreApi,
) {
    private val awaitingAck = ConcurrentHashMap<String, Long>()

    // Disappearing messages; null when no app context is available.
    internal val disappearing: DisappearingMessages? =
        UiBus.appContext()?.let { DisappearingMessages(it) }

// ── Receipts / timers ────────────────────────────────────────────────────

    internal suspend fun receipt(e: CoreEvent.Receipt, isCurrent: () -> Boolean) {
        if (!isCurrent()) return
        val messages = getMessages()
        val contact = getContacts().byIdentity(e.sender) ?: return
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
        val contact = getContacts().byIdentity(e.peer) ?: return
        // Checked again because the contact lookup suspends.
        if (!isCurrent()) return
        timer.timerChanged(contact.id, contact.displayName, e.secs, e.byMe)
    }

    // ── Re-arm queued intros, one per contact ───────────────────────────────

    internal suspend fun rearmIntros(isCurrent: () -> Boolean) {
        // After sorting by createdAt, only each contact's oldest queued intro is re-armed; a
        // contact whose lookup fails still counts as seen.
        val seen = HashSet<String>()
        getMessages().sending()
            .filter {
                it.queued && it.isIntro && it.remoteId != null &&
                    !timerOn(it.contactId) && !predatesLastRotation(it)
            }
            .sortedBy { it.createdAt }
            .forEach { buffered ->
                if (seen.add(buffered.contactId)) {
                    val contact = getContacts().byId(buffered.contactId) ?: return@forEach
                    if (!isCurrent()) return
                    // The filter above ensures remoteId is non-null.
                    core.setIntroWithId(contact.identityKey, buffered.text, buffered.remoteId!!)
                }
            }
    }

    // ── Receiving ───────────────────────────────────────────────────────────

    internal suspend fun receiveText(e: CoreEvent.Message, isCurrent: () -> Boolean) {
        if (!isCurrent()) return
        val contact = getContacts().byIdentity(e.sender) ?: return  // unknown sender → drop
        val body = decodeText(e.contentHex)
        fileText(contact, e, body, isCurrent)
    }
}
