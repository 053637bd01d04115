package net.peltetec.client.service

/** The loaded state of an attachment save. */
sealed interface SaveLoad {

    /** Nothing can be saved. */
    object Unavailable : SaveLoad

    /** Saving is blocked. */
    object Blocked : SaveLoad

    /**
     * The payload is ready to save. `toString()` is redacted so the payload is never printed.
     */
    class Ready(val payload: SavePayload) : SaveLoad {
        /**
         * The fixed string keeps the payload out of any printed form, including logs.
         */
        override fun toString(): String = "Ready(redacted)"
    }
}
