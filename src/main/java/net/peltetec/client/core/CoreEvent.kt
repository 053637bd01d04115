/*
 * CoreEvent models events that arrive as a numeric kind code plus a JSON payload, and decode turns
 * each pair into one typed variant. Kinds 1 through 14 each map to exactly one data class or
 * object, and any other kind gives null. Decode also returns null when the JSON is malformed, when
 * a key is missing or has the wrong type, or when a receipt or status kind is not recognised. Most
 * variants override toString with a fixed redacted label, so logging an event shows only its type
 * name and none of its fields.
 */
package net.peltetec.client.core

import org.json.JSONException
import org.json.JSONObject

sealed interface CoreEvent {
    /**
     * The binary flag is not read directly from the JSON; decode sets it by checking whether the
     * JSON field "kind" equals 2, so kind 1 gives false.
     */
    data class Message(
        val sender: String,
        val contentHex: String,
        val timestampMs: Long,
        val messageId: String,
        val binary: Boolean,
        val expireSecs: Int,
    ) : CoreEvent {
        override fun toString() = "Message(redacted)"
    }
    // Received file; content is hex-encoded bytes (as in Message.contentHex).
    data class FileReceived(
        val sender: String,
        val messageId: String,
        val name: String,
        val mime: String,
        val expireSecs: Int,
        val contentHex: String,
        val timestampMs: Long,
    ) : CoreEvent {
        override fun toString() = "FileReceived(redacted)"
    }
    // An inbound file that was blocked; carries no content.
    data class FileBlocked(
        val sender: String,
        val messageId: String,
        val name: String,
        val expireSecs: Int,
        val timestampMs: Long,
    ) : CoreEvent {
        override fun toString() = "FileBlocked(redacted)"
    }
    data class TimerChanged(
        val peer: String,
        val secs: Int,
        val changedAtMs: Long,
        val byMe: Boolean,
    ) : CoreEvent {
        override fun toString() = "TimerChanged(redacted)"
    }
    data class Receipt(
        val sender: String,
        val messageId: String,
        val kind: ReceiptKind,
    ) : CoreEvent {
        override fun toString() = "Receipt(redacted)"
    }
    /**
     * An empty intro_id becomes a null introId. introText is non-null only when both intro_id and
     * intro_text are non-empty.
     */
    data class Request(
        val identity: String,
        val agreement: String,
        val kem: String,
        val issuedHour: Long,
        val introId: String?,
        val introText: String?,
        val introSentAtMs: Long,
        val keyVersion: Int,
    ) : CoreEvent {
        override fun toString() = "Request(redacted)"
    }
    data class State(val state: ConnectionState) : CoreEvent
    data object Reconnected : CoreEvent
    data class CircuitEstablished(val peer: String, val initiator: Boolean) : CoreEvent {
        override fun toString() = "CircuitEstablished(redacted)"
    }
    data class PeerKey(
        val peer: String,
        val state: PeerKeyState,
        val agreement: String,
    ) : CoreEvent {
        override fun toString() = "PeerKey(redacted)"
    }
    data class Status(
        val kind: StatusKind,
        val peer: String,
        val messageId: String,
        val detail: Int,
    ) : CoreEvent {
        override fun toString() = "Status(redacted)"
    }
    data class PeerRotated(
        val old: String,
        val new: String,
        val agreement: String,
        val kem: String,
        val version: Int,
    ) : CoreEvent {
        override fun toString() = "PeerRotated(redacted)"
    }
    data class ServerAccepted(val messageId: String) : CoreEvent
    data class ErrorText(val message: String) : CoreEvent {
        override fun toString() = "ErrorText(redacted)"
    }

    companion object {
        // Reads a JSON number and clamps it into the non-negative Int range, so
        // out-of-range values neither wrap nor go negative.
        private fun u32(obj: JSONObject, key: String): Int =
            obj.getLong(key).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

        /**
         * The kind argument alone picks the variant. The JSON field names used for a kind must
         * match what the sender writes for that same code.
         */
        fun decode(kind: Int, json: String): CoreEvent? { return try {
            val j = JSONObject(json)
            when (kind) {
                // Expiry values pass through u32. For example, an expire_secs of -5 becomes 0 and
                // 5000000000 becomes 2147483647, while timestamp_ms is kept as a full Long.
                1 -> Message(j.getString("sender"), j.getString("content_hex"),
                             j.getLong("timestamp_ms"), j.getString("message_id"),
                             j.getInt("kind") == 2, u32(j, "expire_secs"))
                2 -> State(ConnectionState.from(j.getInt("state")))
                3 -> ErrorText(j.getString("message"))
                4 -> CircuitEstablished(j.getString("peer"), j.getBoolean("initiator"))
                5 -> ServerAccepted(j.getString("message_id"))
                6 -> Reconnected
                7 -> PeerKey(j.getString("peer"),
                             PeerKeyState.from(j.getInt("code")),
                             j.getString("agreement"))
                // The JSON intro_id key is read twice: once for introId and once inside the
                // intro_text filter.
                8 -> Request(j.getString("identity"), j.getString("agreement"),
                             j.getString("kem"), j.getLong("issued_hour"),
                             j.getString("intro_id").takeIf { it.isNotEmpty() },
                             j.getString("intro_text").takeIf {
                                 // For example, intro_id "" with intro_text "hi" gives null for
                                 // both fields, so text never appears without an id.
                                 j.getString("intro_id").isNotEmpty() && it.isNotEmpty()
                             },
                             j.getLong("intro_sent_at_ms"),
                             u32(j, "key_version"))
                9 -> Receipt(j.getString("sender"),
                             j.getString("message_id"),
                             ReceiptKind.from(j.getInt("kind")) ?: return null)
                10 -> PeerRotated(j.getString("old"), j.getString("new"),
                                  j.getString("agreement"), j.getString("kem"),
                                  u32(j, "version"))
                // The status kind is checked before any other field is read, and an unrecognised
                // kind makes decode return null. Unlike the clamped u32 fields, detail is read as
                // a plain Int.
                11 -> Status(StatusKind.from(j.getInt("kind")) ?: return null,
                              j.getString("peer"), j.getString("message_id"),
                             j.getInt("detail"))
                // The constructor order puts expireSecs before contentHex, which differs from
                // Message, so the arguments here are matched by position and not by their JSON
                // names.
                12 -> FileReceived(j.getString("sender"), j.getString("message_id"),
                                    j.getString("name"), j.getString("mime"),
                                    u32(j, "expire_secs"), j.getString("content_hex"),
                                    j.getLong("timestamp_ms"))
                13 -> TimerChanged(j.getString("peer"), u32(j, "secs"),
                                    j.getLong("changed_at_ms"), j.getBoolean("by_me"))
                // No content key is read for this kind, so a blocked-file event carries only
                // metadata.
                14 -> FileBlocked(j.getString("sender"), j.getString("message_id"),
                                   j.getString("name"), u32(j, "expire_secs"),
                                   j.getLong("timestamp_ms"))
                else -> null
            }
        } catch (e: JSONException) {
            // Parse and key errors end up as the same null as an unknown kind, so callers cannot
            // tell a bad payload from an unsupported event.
            null
        } }
    }
}
