/*
 * Posts message notifications through the real AndroidNotificationPoster and reads them back from
 * Robolectric's shadow NotificationManager, with the chat id as tag and CHAT_ID as id. The
 * notifier is built to show the name and the message, with its two remaining settings fixed to
 * false and true. One test checks where a tap and a dismissal lead; the other checks that the
 * shown text follows the chat's messages as rows are removed and the chat is opened.
 */
package net.peltetec.client.service.notify

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.MessageKind
import net.peltetec.client.model.MessageStatus
import net.peltetec.client.model.NotificationPreview
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Message notifications as the notifier posts them through the platform poster. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MessageNotifierTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val shade = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val notifier = MessageNotifier(
        AndroidNotificationPoster(context), { NotificationPreview.NAME_AND_MESSAGE }, { false }, { true },
    )

    /**
     * An incoming, delivered text in chat c1 that never expires; only its id and text vary.
     */
    private fun incoming(id: String, text: String) = ChatMessage(
        id, "c1", text, MessageKind.TEXT, isFromMe = false, timestampMs = 1L, status = MessageStatus.DELIVERED,
        remoteId = null, expireSecs = 0, resent = false, isIntro = false, queued = false, seen = false,
    )

    /**
     * Each chat has one slot, keyed by its id as tag; it reads null once cancelled.
     */
    private fun shown() = shade.getNotification("c1", AndroidNotificationPoster.CHAT_ID)

    @Test
    fun tapOpensTheChatAndDismissalReachesTheReceiver() {
        notifier.messageStored("c1", "Ada", incoming("m1", "hello"))

        // savedIntent is the Intent the PendingIntent wraps: it opens MainActivity on chat c1 and
        // carries the notifier's tapToken.
        val tap = shadowOf(shown().contentIntent).savedIntent
        assertEquals("net.peltetec.client.MainActivity", tap.component?.className)
        assertEquals("c1", tap.getStringExtra("net.peltetec.client.openChat"))
        assertEquals(notifier.tapToken, tap.getStringExtra("net.peltetec.client.openChatToken"))

        val dismissed = shadowOf(shown().deleteIntent).savedIntent
        assertEquals(notifier.tapToken, dismissed.getStringExtra(AndroidNotificationPoster.EXTRA_TOKEN))
        // The dismissal has to resolve to the receiver registered in the manifest, not only name
        // it.
        val receivers = context.packageManager.queryBroadcastReceivers(dismissed, 0)
        assertEquals("net.peltetec.client.service.notify.MessageDismissReceiver", receivers.single().activityInfo.name)
    }

    @Test
    fun messageTextLeavesTheShadeWhenItExpiresOrTheChatOpens() {
        notifier.messageStored("c1", "Ada", incoming("m1", "first"))
        notifier.messageStored("c1", "Ada", incoming("m2", "second"))
        // Of two messages, the newer one's text is shown.
        assertEquals("second", shown().extras.getCharSequence("android.text").toString())

        notifier.rowsRemoved(mapOf("c1" to setOf("m2")))
        // Removing m2 falls back to m1 rather than cancelling.
        assertEquals("first", shown().extras.getCharSequence("android.text").toString())

        notifier.chatOpened("c1")
        // Opening the chat cancels its notification.
        assertNull(shown())
    }
}
