/*
 * Holds one call-history record and turns it into a small JSON body and back, using the wire
 * strings of direction and result. fromBody returns null for malformed JSON or unknown wire
 * values, and clamps a negative duration to zero.
 */
package net.peltetec.client.model

import org.json.JSONException
import org.json.JSONObject

data class CallEntry(
    val direction: CallDirection,
    val result: CallResult,
    val durationSecs: Int,
    val video: Boolean = false,
) {
    /** An incoming call that didn't connect. */
    val isMissed: Boolean
        get() = direction == CallDirection.INCOMING &&
            result in setOf(CallResult.MISSED, CallResult.NO_ANSWER, CallResult.BUSY,
                CallResult.UNREACHABLE, CallResult.CANCELLED)

    fun toBody(): String {
        val o = JSONObject().put("d", direction.wire).put("r", result.wire)
            .put("s", durationSecs)
        // Only a video call writes v, so a voice body has no v key and fromBody's default of 0
        // reads it back as false.
        if (video) o.put("v", 1)
        return o.toString()
    }

    companion object {
        /** Unreadable bodies give null instead of throwing. */
        fun fromBody(text: String): CallEntry? = try {
            val o = JSONObject(text)
            val direction = CallDirection.from(o.getString("d"))
            val result = CallResult.from(o.getString("r"))
            if (direction == null || result == null) null
            else CallEntry(direction, result, o.getInt("s").coerceAtLeast(0), o.optInt("v", 0) == 1)
        } catch (e: JSONException) {
            null
        }
    }
}
