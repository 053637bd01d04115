/*
 * Builds and posts the call notifications on one high-importance channel that rings with the
 * default ringtone. incoming picks a full-screen CallStyle notification when the injected check
 * allows full-screen intents, and otherwise a heads-up one with buttons. Both are flagged
 * insistent, so the sound repeats until they are cancelled. Buttons are broadcast PendingIntents
 * to CallActionReceiver or activity PendingIntents to IncomingCallActivity and MainActivity, each
 * with its own request code. Each public builder calls ensureChannel first, and post swallows
 * permission failures.
 */
package net.peltetec.client.service.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import net.peltetec.client.IncomingCallActivity
import net.peltetec.client.MainActivity
import net.peltetec.client.R
import net.peltetec.client.model.CallUi
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

/**
 * Call notifications.
 *
 *  - Incoming: a full-screen intent to [IncomingCallActivity] with `CATEGORY_CALL` + a CallStyle (ongoing
 *    and insistent), with a public version built from the same base; when full-screen intents are not
 *    allowed, a heads-up notification with Decline / Answer actions instead.
 *  - Ongoing: a CallStyle-free notification with Mute/Unmute and End actions.
 */
class CallNotifications(
    private val context: Context,
    private val fullScreenAllowed: () -> Boolean = { FullScreenAccess.allowed(context) },
) {
    private val nm: NotificationManager get() = context.getSystemService(NotificationManager::class.java)

    fun ensureChannel() {
        // Returns early if the channel exists, because the system keeps a channel's sound,
        // vibration and importance once it is created, so the settings below apply only on first
        // creation.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Incoming calls ring here, with the caller's name only."
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            enableVibration(true)
            // The pattern is delay, on, off in milliseconds: start at once, vibrate 1 s, pause 1
            // s.
            vibrationPattern = longArrayOf(0, 1_000, 1_000)
        }.also { nm.createNotificationChannel(it) }
    }

    private fun action(action: String, request: Int) = PendingIntent.getBroadcast(
        context, request, CallActionReceiver.intent(context, action),
        PendingIntent.FLAG_IMMUTABLE,
    )

    // SINGLE_TOP reuses MainActivity if it is already on top, and NEW_TASK allows the launch from
    // a non-activity context.
    private fun openApp(request: Int): PendingIntent = PendingIntent.getActivity(
        context, request,
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // ---- Incoming call: full-screen, with a heads-up fallback ---------------------

    private fun person(ui: CallUi): Person =
        Person.Builder().setName(ui.name).setImportant(true).build()

    // Distinct request codes keep the answer and non-answer PendingIntents apart; with a shared
    // code and equal intents, FLAG_UPDATE_CURRENT would merge them into one.
    private fun incomingActivity(request: Int, answer: Boolean): PendingIntent = PendingIntent.getActivity(
        context, request, IncomingCallActivity.intent(context, answer),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** The incoming-call notification: full-screen + CallStyle when allowed, else heads-up. */
    fun incoming(ui: CallUi): Notification {
        ensureChannel()
        // Without full-screen permission the CallStyle path is skipped and the heads-up fallback
        // is returned.
        if (!fullScreenAllowed()) return headsUp(ui)

        // The same non-answering intent serves as both the tap target and the full-screen intent.
        val content = incomingActivity(30, answer = false)
        val answer = incomingActivity(31, answer = true)
        val decline = action("net.peltetec.client.call.DECLINE", 32)
        val style = Notification.CallStyle
            .forIncomingCall(person(ui), decline, answer)
            .setIsVideo(ui.video.isVideoCall)
        // A separate build of the same base, with no style or intents, becomes the public version
        // shown on a secure lock screen.
        val neutral = incomingBase(ui).build()
        return incomingBase(ui)
            .setPublicVersion(neutral)
            .setStyle(style)
            .setContentIntent(content)
            .setFullScreenIntent(content, true)
            .build()
            .apply { flags = flags or Notification.FLAG_INSISTENT } // keep ringing until answered/declined
    }

    // setOngoing keeps the ringing notification from being dismissed by the user.
    private fun incomingBase(ui: CallUi): Notification.Builder =
        Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentTitle(ui.name)
            .setContentText(if (ui.video.isVideoCall) "Incoming video call" else "Incoming call")
            .setOngoing(true)

    private fun headsUpBase(ui: CallUi): Notification.Builder =
        Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setCategory(Notification.CATEGORY_CALL)
            .setContentTitle(ui.name)
            .setContentText(if (ui.video.isVideoCall) "Incoming video call" else "Incoming call")
            .setOngoing(true)

    /** Fallback: a heads-up notification with Decline / Answer buttons. */
    private fun headsUp(ui: CallUi): Notification {
        // This variant has no full-screen intent, so it relies on the channel's high importance to
        // pop up.
        val neutral = headsUpBase(ui).build()
        val n = headsUpBase(ui)
            .setPublicVersion(neutral)
            .setContentIntent(incomingActivity(10, answer = false))
            .addAction(Notification.Action.Builder(null, "Decline", action("net.peltetec.client.call.DECLINE", 11)).build())
            .addAction(Notification.Action.Builder(null, "Answer", incomingActivity(12, answer = true)).build())
            .build()
        // It is insistent like the full-screen path, so the ringtone repeats until cancelIncoming
        // removes it.
        return n.apply { flags = flags or Notification.FLAG_INSISTENT }
    }

    fun postIncoming(ui: CallUi) = post(INCOMING_ID, incoming(ui))

    fun cancelIncoming() = nm.cancel(INCOMING_ID)

    /** A minimal, silent, ongoing call notification. */
    fun minimal(): Notification {
        // setSilent keeps this notification from playing the channel's ringtone.
        ensureChannel()
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentTitle("pelteTec call")
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    // ---- Ongoing call: CallStyle-free with actions ----------------------------------------------

    fun ongoing(ui: CallUi): Notification {
        ensureChannel()
        // The button shows the opposite of the current mute state, and each state has its own
        // action and request code (20/21).
        val muteAction = if (ui.muted) {
            NotificationCompat.Action.Builder(0, "Unmute", action("net.peltetec.client.call.UNMUTE", 21)).build()
        } else {
            NotificationCompat.Action.Builder(0, "Mute", action("net.peltetec.client.call.MUTE", 20)).build()
        }
        // End broadcasts the END action, while tapping the body opens MainActivity through request
        // 23.
        val endAction = NotificationCompat.Action.Builder(0, "End", action("net.peltetec.client.call.END", 22)).build()

        // setOnlyAlertOnce and setSilent let postOngoing re-post under id 2 on each state change
        // without ringing or vibrating again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentTitle(ui.name)
            .setContentText("pelteTec call")
            .addAction(muteAction)
            .addAction(endAction)
            .setContentIntent(openApp(23))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .build()
    }

    // The ongoing-call notification is the one the call service runs in the foreground with.
    fun cancelOngoing() = nm.cancel(CallService.NOTIFICATION_ID)

    // Posting with the same id updates the visible notification in place.
    fun postOngoing(ui: CallUi) = post(CallService.NOTIFICATION_ID, ongoing(ui))

    private fun post(id: Int, n: Notification) {
        // A SecurityException from notify is logged and dropped, so call handling continues
        // without the notification.
        try { nm.notify(id, n) } catch (_: SecurityException) {
            RLog.w(LogEvent.NOTIFICATION_NOT_POSTED)
        }
    }

    companion object {
        /**
         * Changing this id creates a new channel, and the old one keeps its user settings.
         */
        const val CHANNEL_ID = "peltetec.calls"
        /**
         * It differs from the ongoing id 2, so incoming and ongoing notifications can coexist and
         * be cancelled separately.
         */
        const val INCOMING_ID = 3
    }
}
