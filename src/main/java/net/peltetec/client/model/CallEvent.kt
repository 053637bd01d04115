package net.peltetec.client.model

import org.json.JSONException
import org.json.JSONObject

/**
 * A decoded projection event from the core, received as one compact JSON
 * envelope per event and decoded here.
 */
sealed interface CallEvent {
    val callId: String

    /** We are placing a call to `peer`. */
    data class Outgoing(override val callId: String, val peer: String, val video: Boolean = false) : CallEvent {
        /**
         * The generated data-class toString would print the call id and peer, so every variant
         * overrides it to keep them out of logs.
         */
        override fun toString(): String = "Outgoing(redacted)"
    }

    /** A call from `peer` is coming in. */
    data class Incoming(override val callId: String, val peer: String, val video: Boolean = false) : CallEvent {
        override fun toString(): String = "Incoming(redacted)"
    }

    /** The callee's side is ringing. */
    data class Ringing(override val callId: String) : CallEvent {
        override fun toString(): String = "Ringing(redacted)"
    }

    /** The call connected; `atMs` is the connect moment in milliseconds. */
    data class Connected(override val callId: String, val atMs: Long) : CallEvent {
        override fun toString(): String = "Connected(redacted)"
    }

    /** A connection is being set up; `replaced` is the id of the call it replaces, if any. */
    data class Connecting(override val callId: String, val peer: String, val replaced: String?) : CallEvent {
        override fun toString(): String = "Connecting(redacted)"
    }

    /** The peer asks to turn video on. */
    data class VideoRequest(override val callId: String) : CallEvent {
        override fun toString(): String = "VideoRequest(redacted)"
    }

    /** The user's own video request was declined. */
    data class VideoDeclined(override val callId: String) : CallEvent {
        override fun toString(): String = "VideoDeclined(redacted)"
    }

    /** Live media / call status. */
    data class Status(
        override val callId: String,
        val concealedPct: Int,
        val connections: Int,
        val poor: Boolean,
        val reconnecting: Boolean,
    ) : CallEvent {
        // Only the two flags are rendered.
        override fun toString(): String = "Status(poor=$poor, reconnecting=$reconnecting)"
    }

    /** The call ended. */
    data class Ended(
        override val callId: String,
        val peer: String,
        val direction: CallDirection,
        val result: CallResult,
        val durationSecs: Int,
        val startedAtMs: Long,
        val video: Boolean = false,
    ) : CallEvent {
        // Only the result is rendered.
        override fun toString(): String = "Ended(${result.wire})"
    }

    /** The in-call video session snapshot. */
    data class Video(
        override val callId: String,
        val available: VideoAvailability,
        /** Both sides agreed to video. */
        val agreed: Boolean,
        val camera: Boolean,
        val peerCamera: Boolean,
        val peerShown: Boolean,
        val pausedIn: Boolean,
        val pausedOut: Boolean,
        val banner: Banner,
        /** The negotiated codec, or null when none is reported. */
        val codec: String?,
        /** An inbound video request is pending. */
        val requestIn: Boolean,
    ) : CallEvent {
        // The whole value is redacted.
        override fun toString(): String = "Video(redacted)"
    }

    companion object {
        /**
         * Decode one projection envelope's JSON. Tolerant: an unknown `type`
         * or malformed payload decodes to null (the event is dropped, not a crash).
         */
        fun decode(json: String): CallEvent? = try {
            // Malformed JSON throws here and is caught below, giving null.
            val o = JSONObject(json)
            // Read before the type, so an envelope without call_id is dropped whatever its type.
            val callId = o.getString("call_id")
            // A missing required field throws JSONException and drops the event. Optional strings
            // decode to null when absent, JSON null or empty, and optional booleans default to
            // false.
            when (o.getString("type")) {
                "outgoing" -> Outgoing(callId, o.getString("peer"), o.optBoolean("video", false))
                "incoming" -> Incoming(callId, o.getString("peer"), o.optBoolean("video", false))
                "ringing" -> Ringing(callId)
                "connected" -> Connected(callId, o.getLong("at_ms"))
                "connecting" -> Connecting(
                    callId,
                    o.getString("peer"),
                    o.optString("replaced_call_id").takeIf { !o.isNull("replaced_call_id") && it.isNotEmpty() },
                )
                "video_request" -> VideoRequest(callId)
                "video_declined" -> VideoDeclined(callId)
                "status" -> Status(
                    callId,
                    o.getInt("concealed_pct"),
                    o.getInt("connections"),
                    o.getBoolean("poor"),
                    o.getBoolean("reconnecting"),
                )
                "ended" -> {
                    val direction = CallDirection.from(o.getString("direction"))
                    val result = CallResult.from(o.getString("result"))
                    // An unrecognised direction or result drops the whole event rather than
                    // falling back to a default.
                    if (direction == null || result == null) {
                        null
                    } else {
                        Ended(
                            callId = callId,
                            peer = o.getString("peer"),
                            direction = direction,
                            result = result,
                            durationSecs = o.getInt("duration_secs"),
                            startedAtMs = o.getLong("started_at_ms"),
                            video = o.optBoolean("video", false),
                        )
                    }
                }
                "video" -> {
                    val available = VideoAvailability.from(o.getString("available"))
                    val banner = Banner.from(o.getString("banner"))
                    // Same rule as for ended: an unknown availability or banner drops the event.
                    if (available == null || banner == null) {
                        null
                    } else {
                        Video(
                            callId = callId,
                            available = available,
                            agreed = o.getBoolean("agreed"),
                            camera = o.getBoolean("camera"),
                            peerCamera = o.getBoolean("peer_camera"),
                            peerShown = o.getBoolean("peer_shown"),
                            pausedIn = o.getBoolean("paused_in"),
                            pausedOut = o.getBoolean("paused_out"),
                            banner = banner,
                            codec = o.optString("codec").takeIf { !o.isNull("codec") && it.isNotEmpty() },
                            requestIn = o.optBoolean("request_in", false),
                        )
                    }
                }
                else -> null
            }
        } catch (_: JSONException) {
            // Only JSONException is caught; any other exception raised while decoding still
            // reaches the caller.
            null
        }
    }
}
