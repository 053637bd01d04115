/*
 * Once a send is accepted, applies the disappearing timer to the stored outgoing message, logging
 * any failure except cancellation rather than propagating it.
 */
package net.peltetec.client.service

import java.util.concurrent.CancellationException

import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

internal class FirstSendAccepted(
    private val coreSecs: Int?,
    private val messages: DisappearingMessages,
    private val localId: String,
) {
    suspend fun run() {
        // A null coreSecs, or seconds that DisappearingTimer.from rejects, leaves the message
        // untouched.
        val timer = coreSecs?.let { DisappearingTimer.from(it) } ?: return
        try {
            val stored = messages.messages.byId(localId) ?: return
            if (!stored.isFromMe) return
            // Keep the existing deadline only when the timer is on and unchanged.
            val expiresAt = stored.expiresAt.takeIf {
                timer != DisappearingTimer.OFF && stored.expireSecs == timer.secs
            }
            messages.messages.setExpiry(localId, timer.secs, expiresAt)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.EXPIRY_FAILED)
        }
    }
}
