package net.peltetec.client.core

import org.json.JSONException
import org.json.JSONObject

/**
 * A relay's pinning state: the origin, its pin, the pin version, how the pin arrived
 * ([source]) and optionally where it came [from]. Parsed from [PelteTecCore.relayPinInfo].
 * `toString` is redacted.
 */
data class RelayPinInfo(
    val origin: String,
    val pin: String,
    val version: Long,
    val source: String,
    val from: String?,
) {
    override fun toString(): String = "RelayPinInfo(redacted)"

    companion object {
        /** Parses the relay pin info JSON. Returns `null` for malformed JSON or an empty
         *  `origin`. */
        fun parse(json: String): RelayPinInfo? = try {
            val o = JSONObject(json)
            // Missing keys and a version that is not a number throw JSONException.
            RelayPinInfo(
                origin = o.getString("origin"),
                pin = o.getString("pin"),
                version = o.getLong("version"),
                source = o.getString("source"),
                from = if (o.has("from") && !o.isNull("from")) o.getString("from") else null,
            ).takeIf { it.origin.isNotEmpty() }
        } catch (e: JSONException) {
            // Only JSONException is caught; it covers malformed input and missing required keys.
            null
        }
    }
}
