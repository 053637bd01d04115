package net.peltetec.client.ui.chat

/** Where one bubble sits inside a run of grouped messages. */
enum class GroupPosition {
    /**
     * A run of one bubble, both first and last.
     */
    SINGLE,
    FIRST,
    MIDDLE,
    LAST,
}
