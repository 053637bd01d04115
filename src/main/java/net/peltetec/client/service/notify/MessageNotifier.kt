package net.peltetec.client.service.notify

import java.security.SecureRandom
import net.peltetec.client.model.AlertContentBuilder
import net.peltetec.client.model.AlertItem
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.NotificationPreview
import net.peltetec.client.model.db.ContactEntity
import net.peltetec.client.util.toHex

/**
 * Decides which message notifications stand in the shade and what they show: one per chat,
 * holding that chat's unseen messages, until the chat is opened, cleared or the notification
 * dismissed. Alerts come only while the app is in the background and background receiving may
 * run; in the foreground the app itself shows new messages.
 */
class MessageNotifier(
    private val poster: AndroidNotificationPoster,
    private val preview: () -> NotificationPreview,
    private val inForeground: () -> Boolean,
    private val backgroundEligible: () -> Boolean,
) {
    /** Carried by this process's notification intents; a tap or dismissal without it is ignored. */
    val tapToken: String = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()

    /** One chat's notification: its unseen items by message id, oldest first. */
    private class Shown(var name: String) {
        val items = LinkedHashMap<String, AlertItem>()
    }

    /** Guarded by this object's monitor. */
    private val chats = HashMap<String, Shown>()

    private fun alerts(): Boolean = !inForeground() && backgroundEligible()

    /** A stored message of [contact]; muted contacts never alert. */
    fun post(contact: ContactEntity, message: ChatMessage) {
        if (contact.isMuted) return
        messageStored(contact.id, contact.displayName, message)
    }

    fun messageStored(contactId: String, name: String, m: ChatMessage) {
        // Own messages and call rows are not alert items.
        val item = AlertItem.of(m) ?: return
        if (!alerts()) return
        synchronized(this) {
            val chat = chats.getOrPut(contactId) { Shown(name) }
            chat.name = name
            chat.items[m.id] = item
            show(contactId, chat, alert = true)
        }
    }

    fun requestArrived() {
        if (!alerts()) return
        val content = if (preview() == NotificationPreview.NOTHING) AlertContentBuilder.hiddenRequest()
                      else AlertContentBuilder.request()
        poster.postRequest(content)
    }

    /** The user sees the chat now: its notification goes, and with it any message text. */
    fun chatOpened(contactId: String) = drop(contactId)

    fun chatCleared(chatId: String) = drop(chatId)

    /** The user swiped the chat's notification away; the next message starts a fresh one. */
    fun dismissed(contactId: String) {
        synchronized(this) { chats.remove(contactId) }
    }

    /** Rows that expired or were deleted leave the notifications that show them. */
    fun rowsRemoved(removed: Map<String, Set<String>>) = synchronized(this) {
        for ((contactId, ids) in removed) {
            val chat = chats[contactId] ?: continue
            if (!chat.items.keys.removeAll(ids)) continue
            if (chat.items.isEmpty()) drop(contactId) else show(contactId, chat, alert = false)
        }
    }

    /** Shown notifications take the new preview mode at once, without alerting again. */
    fun previewModeChanged(p: NotificationPreview) = synchronized(this) {
        for ((contactId, chat) in chats) show(contactId, chat, alert = false, mode = p)
    }

    /** Every notification goes, with everything remembered for it (identity reset). */
    fun forget() {
        synchronized(this) { chats.clear() }
        poster.cancelAll()
    }

    private fun drop(contactId: String) {
        synchronized(this) { chats.remove(contactId) }
        poster.cancelChat(contactId)
    }

    private fun show(contactId: String, chat: Shown, alert: Boolean, mode: NotificationPreview = preview()) {
        val items = chat.items.values.toList()
        poster.postChat(contactId, AlertContentBuilder.chat(chat.name, items, mode), tapToken, alert)
    }
}
