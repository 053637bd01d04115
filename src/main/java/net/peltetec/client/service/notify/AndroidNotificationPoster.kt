package net.peltetec.client.service.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import net.peltetec.client.R
import net.peltetec.client.model.AlertContent
import net.peltetec.client.model.AlertContentBuilder
import net.peltetec.client.model.NotificationCopy
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Posts the message notifications on the "Messages" channel: one per chat (tagged with its
 * contact id) and one for message requests. Tapping a chat's notification opens the app on that
 * chat; dismissing it tells [MessageDismissReceiver]. Both intents carry the notifier's token.
 * On a locked screen only a sender-neutral version shows.
 */
class AndroidNotificationPoster(private val context: Context) {
    private val nm: NotificationManager get() = context.getSystemService(NotificationManager::class.java)

    private fun ensureChannel() {
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, NotificationCopy.messagesChannel, NotificationManager.IMPORTANCE_HIGH),
        )
    }

    private fun base(content: AlertContent): Notification.Builder =
        Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setNumber(content.count)

    /** The app's launcher activity (MainActivity), opened on the chat of [contactId]. */
    private fun open(contactId: String, token: String): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Extras don't tell PendingIntents apart; the identifier keeps one per chat.
            .setIdentifier(contactId)
            .putExtra(EXTRA_OPEN_CHAT, contactId)
            .putExtra(EXTRA_TOKEN, token)
        return PendingIntent.getActivity(
            context, REQUEST_OPEN, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun dismissed(contactId: String, token: String): PendingIntent = PendingIntent.getBroadcast(
        context, REQUEST_DISMISS,
        Intent(ACTION_DISMISSED)
            .setPackage(context.packageName)
            .setIdentifier(contactId)
            .putExtra(EXTRA_OPEN_CHAT, contactId)
            .putExtra(EXTRA_TOKEN, token),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Posts or replaces the chat's notification; [alert] false re-posts it silently. */
    fun postChat(contactId: String, content: AlertContent, token: String, alert: Boolean) {
        ensureChannel()
        val builder = base(content)
            .setPublicVersion(base(AlertContentBuilder.hiddenMessage()).build())
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(open(contactId, token))
            .setDeleteIntent(dismissed(contactId, token))
            .setAutoCancel(true)
            .setOnlyAlertOnce(!alert)
        if (content.lines.isNotEmpty()) {
            builder.setStyle(Notification.InboxStyle().also { style -> content.lines.forEach(style::addLine) })
        }
        post(contactId, CHAT_ID, builder.build())
    }

    fun postRequest(content: AlertContent) {
        ensureChannel()
        val n = base(content)
            .setPublicVersion(base(AlertContentBuilder.hiddenRequest()).build())
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    PendingIntent.getActivity(context, REQUEST_REQUESTS, it, PendingIntent.FLAG_IMMUTABLE)
                },
            )
            .setAutoCancel(true)
            .build()
        post(null, REQUEST_ID, n)
    }

    fun cancelChat(contactId: String) = nm.cancel(contactId, CHAT_ID)

    /** Every message notification; the call notifications are not this poster's. */
    fun cancelAll() {
        for (shown in nm.activeNotifications) {
            if (shown.id == CHAT_ID || shown.id == REQUEST_ID) nm.cancel(shown.tag, shown.id)
        }
    }

    private fun post(tag: String?, id: Int, n: Notification) {
        // A refused notification (no permission) is logged and dropped.
        try { nm.notify(tag, id, n) } catch (_: SecurityException) {
            RLog.w(LogEvent.NOTIFICATION_NOT_POSTED)
        }
    }

    companion object {
        const val CHANNEL_ID = "peltetec.messages"
        /** The delete intent's action; [MessageDismissReceiver] takes it (manifest). */
        const val ACTION_DISMISSED = "net.peltetec.client.notify.DISMISSED"
        /** The extras MainActivity reads from a tapped notification. */
        const val EXTRA_OPEN_CHAT = "net.peltetec.client.openChat"
        const val EXTRA_TOKEN = "net.peltetec.client.openChatToken"
        /** Apart from the call notifications' 2 and 3; chats are told apart by their tag. */
        const val CHAT_ID = 10
        const val REQUEST_ID = 11
        private const val REQUEST_OPEN = 40
        private const val REQUEST_DISMISS = 41
        private const val REQUEST_REQUESTS = 42
    }
}
