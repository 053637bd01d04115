/*
 * Saves a contact's new disappearing timer, then inserts a system line announcing it, returning
 * that message or null on failure.
 */
package net.peltetec.client.service

import java.util.concurrent.CancellationException

import net.peltetec.client.model.ChatMessage
import net.peltetec.client.model.DisappearingCopy
import net.peltetec.client.model.DisappearingTimer
import net.peltetec.client.util.LogEvent
import net.peltetec.client.util.RLog

internal class TimerChanged(
    private val secs: Int,
    private val messages: DisappearingMessages,
    private val contactId: String,
    private val contactName: String,
    private val byMe: Boolean,
) {
    suspend fun run(): ChatMessage? {
        // Seconds that DisappearingTimer.from rejects end the run before anything is stored.
        val timer = DisappearingTimer.from(secs) ?: return null
        // The timer is saved before the line insert, so an insert failure still leaves the new
        // timer in place.
        messages.timers.set(contactId, timer)
        return try {
            messages.messages.insertTimerLine(
                contactId,
                DisappearingCopy.systemLine(contactName, timer, byMe),
                messages.now(),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            RLog.w(LogEvent.EXPIRY_FAILED)
            null
        }
    }
}
