package net.peltetec.client.model

/**
 * Notices shown about video in a call.
 */
enum class VideoNotice {
    /**
     * Declaration order fixes each entry's ordinal; reordering changes ordinal and compareTo
     * results.
     */
    UNAVAILABLE_PEER,

    RELAY,

    STAYED_ON_VOICE,
}
