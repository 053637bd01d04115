/*
 * Stores calls as rows in their conversation's message store and reads them back as parsed CallRow
 * values. record inserts a row that follows the contact's disappearing timer, and observe streams
 * every row whose text parses as a call entry. unseenMissed and markSeen share the settings
 * watermark callsSeenAt: a row stops counting once it is at or before the last markSeen.
 */
package net.peltetec.client.service.call

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.peltetec.client.model.CallDirection
import net.peltetec.client.model.CallEntry
import net.peltetec.client.model.ChatMessage
import net.peltetec.client.service.storage.MessageStore
import net.peltetec.client.service.storage.SettingsStore

/**
 * The call log: calls are rows in the conversation, not a side list.
 */
class CallLog(
    private val messages: () -> MessageStore,
    private val timerSecs: (String) -> Int,
    private val settings: SettingsStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    suspend fun record(contactId: String, entry: CallEntry, atMs: Long): ChatMessage {
        // The timer is read for each call. A value above zero sets expiresAt to atMs plus that
        // many seconds, multiplied as Long. For example, 30 s at 1,000,000 gives 1,030,000, while
        // zero or less gives no expiry.
        val disappearSec = timerSecs(contactId)
        // isFromMe is true only for outgoing calls, so every other direction shows as the contact's
        // row.
        return messages().insertCall(
            contactId = contactId,
            body = entry.toBody(),
            atMs = atMs,
            isFromMe = entry.direction == CallDirection.OUTGOING,
            expireSecs = disappearSec,
            expiresAt = if (disappearSec > 0) atMs + disappearSec * 1000L else null,
        )
    }

    /** Every call row across every chat; messages whose text isn't a call entry are skipped. */
    fun observe(): Flow<List<CallRow>> = messages().observeCalls().map { rows ->
        rows.mapNotNull { msg ->
            CallEntry.fromBody(msg.text)?.let { entry ->
                CallRow(msg.id, msg.contactId, msg.timestampMs, entry)
            }
        }
    }

    /** Missed calls newer than the seen watermark. */
    fun unseenMissed(rows: List<CallRow>): Int {
        val seenAt = settings.callsSeenAt
        // The check is strictly newer: with seenAt 500, a missed call at 501 counts but one at 500
        // does not.
        return rows.count { it.entry.isMissed && it.atMs > seenAt }
    }

    fun markSeen() {
        // The injected clock sets the watermark, and every row stamped at or before it drops out
        // of unseenMissed.
        settings.callsSeenAt = clock()
    }

    suspend fun delete(messageId: String) {
        messages().deleteIds(listOf(messageId))
    }

    suspend fun clearAll() {
        // Fetches every call id from the store and deletes them in one batch, leaving other
        // messages in place.
        messages().deleteIds(messages().callIds())
    }
}
