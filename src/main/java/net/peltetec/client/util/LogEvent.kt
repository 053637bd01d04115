/*
 * Defines the fixed set of log messages: each constant carries one preset sentence in text, so a
 * record names an event and never carries variable values. Callers such as contained() pass a
 * constant to RLog.w when a block fails and an event was supplied. Constants are grouped by area:
 * core loading, relay connection, session state, keys and reset, chat and media, key rotation,
 * state-key generations, connection diagnostics, calls and video.
 */
package net.peltetec.client.util

/**
 * The closed set of things the app may record: each event is a fixed sentence
 * and nothing else.
 */
enum class LogEvent(val text: String) {
    /**
     * Covers loading the core library and a call reaching the core from the main thread.
     */
    CORE_LOADED("core library loaded"),
    CORE_ON_MAIN_THREAD("core called on the main thread"),

    /**
     * Connection and relay identity: RELAY_PIN_SAVED and RELAY_PIN_NOT_AVAILABLE record whether a
     * relay identity was stored after connecting. The two PIN_NOT entries cover stored contact and
     * device keys that did not reach the core.
     */
    HANDLER_REGISTER_FAILED("event handler not registered"),
    CONNECT_FAILED("connect failed"),
    CONNECT_REFUSED_POLICY("connect refused by the relay address policy"),
    RELAY_IDENTITY_PROBLEM("relay identity check failed"),
    RELAY_PIN_SAVED("relay identity saved"),
    RELAY_PIN_NOT_AVAILABLE("relay identity not available after connect"),
    PEER_PIN_NOT_APPLIED("a stored contact key was not handed to the core"),
    DEVICE_PIN_NOT_RESTORED("a stored contact device key was not handed to the core"),

    /**
     * Session state store; the text of STATE_STORE_UNAVAILABLE says work continues in memory when
     * the store can't be used.
     */
    STATE_STORE_UNAVAILABLE("session state unavailable; continuing in memory"),
    STATE_RECORD_NOT_IMPORTED("a stored session record was not imported"),
    STATE_PERSIST_FAILED("session state could not be written"),
    STATE_RESTORE_FAILED("session state could not be restored"),

    /**
     * Device keys, the keystore and reset; the text of WRAPPED_KEY_DAMAGED says a damaged key file
     * is kept rather than replaced.
     */
    DEVICE_KEY_UNAVAILABLE("device key unavailable; notices go out unsigned"),
    DEVICE_SIGNER_NOT_SET("device signer not set"),
    KEYSTORE_UNAVAILABLE("keystore unavailable"),
    WRAPPED_KEY_DAMAGED("a stored key file is damaged; it is kept, not replaced"),
    SEED_MISSING("identity keys missing on this phone"),
    WIPE_RESUMED("resuming an interrupted reset"),
    WIPE_STEP_FAILED("a reset step failed"),

    /**
     * Contacts, media files and database upkeep.
     */
    CONTACT_DELETE_FAILED("a contact could not be deleted"),
    MEDIA_REMOVE_FAILED("a media file could not be removed"),
    MEDIA_SAVE_FAILED("a media file could not be stored"),
    MEDIA_DROPPED("an incoming photo or voice note outside the limits was dropped"),
    BINARY_UNREADABLE("a binary message the app can't read was dropped"),
    EXPIRY_FAILED("expired messages could not be removed yet"),
    STORES_UNAVAILABLE("the database could not be opened; showing empty lists"),
    ORPHAN_ROWS_FAILED("messages without a contact could not be removed yet"),
    DB_CHECKPOINT_INCOMPLETE("database log not truncated after a delete"),

    /**
     * Sending and applying chat events, plus key rotations announced by contacts.
     */
    SEND_FAILED("send failed"),
    SEND_RECOVERY_FAILED("interrupted sends not settled at launch"),
    CHAT_EVENT_FAILED("a chat event could not be applied"),
    ROTATION_NOT_SAVED("a contact's key rotation could not be saved"),
    ROTATION_NOT_APPLIED("a contact's key rotation was not applied to the contacts"),
    EVENT_UNHANDLED("core event not handled"),

    /**
     * The app's own key rotation, in stage order: refused or not saved before any announcement,
     * then promotion owed, promoted, discarded, or cleanup left for a retry.
     */
    OWN_ROTATION_REFUSED("key rotation refused before anything was announced"),
    OWN_ROTATION_NOT_SAVED("key rotation's new keys not stored; nothing announced"),
    OWN_ROTATION_PROMOTION_OWED("key rotation announced; switching to the new keys is still owed"),
    OWN_ROTATION_PROMOTED("switched to the rotated keys"),
    OWN_ROTATION_DISCARDED("an unannounced key rotation was discarded"),
    OWN_ROTATION_CLEANUP_INCOMPLETE("key rotation cleanup incomplete; retried later"),

    /**
     * State-key generations; the L1 entries name strongbox and the TEE and L3 entries name tee in
     * their text, so the hardware level shows in each record.
     */
    SWK_ALIAS_CREATED_L1("state key generation created (strongbox)"),
    SWK_ALIAS_CREATED_TEE("state key generation created (tee)"),
    SWK_ROTATION_DONE_L1("state key rotated; the old generation is shredded (strongbox)"),
    SWK_ROTATION_DONE_L3("state key rotated; the old generation retired (tee; pre-rotation images may still open it)"),
    SWK_ROTATION_SKIPPED("state key rotation skipped; retried at the next trigger"),
    SWK_RETIREMENT_DEFERRED("state key retirement deferred; the old generation stays readable until it succeeds"),
    SWK_RECORD_NOT_RESEALED("a session record did not reseal; left as it is"),
    SWK_RECORD_QUARANTINED("a session record no state key opens was overwritten and deleted; shredding continues"),
    STATE_KEY_LOCKED("connect skipped: a state key generation exists but its Keystore alias won't read; the connect is retried"),

    /**
     * Diagnostic events, each text prefixed with diag:, tracing foreground and background moves,
     * network changes, health checks, reconnects, connection states and the background service.
     */
    DIAG_FOREGROUND("diag: foreground"),
    DIAG_BACKGROUND("diag: background"),
    DIAG_BACKGROUND_DISCONNECT("diag: closed the connection after the background grace period"),
    DIAG_FOREGROUND_RECONNECT("diag: foreground after a long background; reconnecting"),
    DIAG_FOREGROUND_CHECK("diag: foreground after a short background; health check"),
    DIAG_NETWORK_UP("diag: network available"),
    DIAG_NETWORK_DOWN("diag: network lost"),
    DIAG_CORE_RECONNECTED("diag: core reconnected by itself; health check"),
    DIAG_HEALTH_OK("diag: health check passed"),
    DIAG_HEALTH_NOT_CONNECTED("diag: health check failed (not connected); reconnecting"),
    DIAG_HEALTH_PENDING_FAILED("diag: health check failed (pending work); reconnecting"),
    DIAG_RECONNECT_RESUMED("diag: reconnect resumed the kept client"),
    DIAG_RECONNECT_FULL("diag: reconnect fell back to a full connect"),
    DIAG_STATE_DISCONNECTED("diag: state disconnected"),
    DIAG_STATE_CONNECTING("diag: state connecting"),
    DIAG_STATE_CONNECTED("diag: state connected"),
    DIAG_STATE_RECONNECTING("diag: state reconnecting"),
    DIAG_STATE_ERROR("diag: state error"),
    DIAG_CIRCUIT_UP("diag: a circuit was established"),
    DIAG_BACKGROUND_NO_RECONNECT("diag: in the background; no health check or reconnect"),
    DIAG_BACKGROUND_KEPT("diag: background; the background service keeps the connection"),
    DIAG_SERVICE_STARTED("diag: background service started"),
    DIAG_SERVICE_STOPPED("diag: background service stopped"),
    DIAG_SERVICE_REFUSED("diag: background service start refused; retried at the next refresh"),
    DIAG_PENDING_PICKUP_FAILED("diag: pending pickup failed; the poll stops until a reconnect"),
    /**
     * Unlike DIAG_SERVICE_REFUSED above, this entry's text has no diag: prefix.
     */
    BACKGROUND_SERVICE_REFUSED("the system refused to start the background service"),

    /**
     * Calls and notifications.
     */
    CALL_AUDIO_FAILED("call audio did not start"),
    CALL_SERVICE_REFUSED("call service refused"),
    CALL_TELECOM_UNAVAILABLE("system calling framework unavailable"),
    NOTIFICATION_NOT_POSTED("a notification wasn't posted"),

    // Video-call stages.
    VIDEO_FRAMES_DECODED_30("VIDEO_FRAMES_DECODED_30"),
    /**
     * Like VIDEO_FRAMES_DECODED_30 above, these video entries use the constant's own name as their
     * text instead of a sentence.
     */
    VIDEO_CAMERA_STOPPED("VIDEO_CAMERA_STOPPED"),
    VIDEO_ENCODER_OUTPUT("VIDEO_ENCODER_OUTPUT"),
    VIDEO_SEND_NOT_READY("VIDEO_SEND_NOT_READY"),
    VIDEO_SEND_REJECTED("VIDEO_SEND_REJECTED"),
}
