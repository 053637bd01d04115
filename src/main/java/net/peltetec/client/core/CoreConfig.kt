package net.peltetec.client.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection settings handed to the core as JSON by [toJson].
 * [toString] is redacted so a log line cannot leak the relay pin or the
 * rotation metadata.
 */
data class CoreConfig(
    val serverUrl: String,
    val displayName: String,
    /** Relay pin; null = unpinned. */
    val relayPin: String? = null,
    /** Version of [relayPin]; only sent together with it. */
    val relayPinVersion: Long? = null,
    val relayPinStrict: Boolean = false,
    val rotation: RotationConfig = RotationConfig(),
    val connectionTimeoutSecs: Int = 30,
    val reconnectMaxAttempts: Int = 5,
    val messageRetryCount: Int = 3,
    val keepaliveIntervalSecs: Int = 30,
) {
    // Redacted: the config carries the relay pin and rotation metadata.
    override fun toString(): String = "CoreConfig(redacted)"

    /** Serialise to the JSON body the core parses. */
    fun toJson(): String = JSONObject().apply {
        put("server_url", serverUrl)
        put("display_name", displayName)
        put("connection_timeout_secs", connectionTimeoutSecs)
        put("reconnect_max_attempts", reconnectMaxAttempts)
        put("message_retry_count", messageRetryCount)
        // Delivery confirmation and calls are always enabled; no field here can turn them off.
        put("enable_delivery_confirmation", true)
        put("calls_enabled", true)
        put("keepalive_interval_secs", keepaliveIntervalSecs)
        // This sends the literal string "None", not JSON null.
        put("tls_fingerprint", "None")
        // relay_pin_version is sent only inside this block, so a version without a pin is dropped.
        relayPin?.let {
            put("relay_pin", it)
            relayPinVersion?.let { version -> put("relay_pin_version", version) }
        }
        // A false flag is omitted rather than sent as false.
        if (relayPinStrict) put("relay_pin_strict", true)
        // A zero or negative identity version is omitted.
        if (rotation.identityVersion > 0) put("identity_version", rotation.identityVersion)
        rotation.linksHex?.let { put("rotation_links_hex", it) }
        rotation.rotatedAtUnix?.let { put("rotated_at_unix", it) }
        if (rotation.unreached.isNotEmpty()) {
            // This is sent as a JSON array and left out entirely when the list is empty.
            put("rotation_unreached_hex", JSONArray(rotation.unreached))
        }
    }.toString()
}
