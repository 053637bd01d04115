package net.peltetec.client.ui.chat

/**
 * Everything a bubble needs to know about where it sits.
 *
 * @property showDateHeader true when a date header, [dateHeaderText], is shown above this message.
 */
data class GroupInfo(
    val position: GroupPosition,
    val showDateHeader: Boolean,
    val dateHeaderText: String,
)
