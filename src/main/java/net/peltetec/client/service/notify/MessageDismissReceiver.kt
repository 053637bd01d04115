package net.peltetec.client.service.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.peltetec.client.service.background.GraphHost

/** A message notification was swiped away; the graph checks the token and tells the notifier. */
class MessageDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val graph = (context.applicationContext as? GraphHost)?.graph ?: return
        graph.notificationDismissed(
            intent.getStringExtra(AndroidNotificationPoster.EXTRA_OPEN_CHAT),
            intent.getStringExtra(AndroidNotificationPoster.EXTRA_TOKEN),
        )
    }
}
