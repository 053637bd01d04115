package net.peltetec.client.model

/**
 * What a message notification may reveal. [raw] is the stored value,
 * [label] the user-visible choice.
 */
enum class NotificationPreview(val raw: String, val label: String) {
    /**
     * The raw strings are what gets stored under STORAGE_KEY. Renaming one makes saved choices
     * fall back to DEFAULT.
     */
    NAME_ONLY("nameOnly", "Name only"),
    NOTHING("nothing", "Nothing"),
    NAME_AND_MESSAGE("nameAndMessage", "Name and message"),
    ;

    companion object {
        /** Storage key for this preference. */
        const val STORAGE_KEY = "peltetec.notificationPreview"

        /**
         * The fallback reveals the sender's name but never the message text.
         */
        val DEFAULT = NAME_ONLY

        /**
         * An unknown, garbled or missing stored value falls back to [DEFAULT]
         * rather than throwing.
         */
        fun fromStored(value: String?): NotificationPreview =
            entries.firstOrNull { it.raw == value } ?: DEFAULT
    }
}
