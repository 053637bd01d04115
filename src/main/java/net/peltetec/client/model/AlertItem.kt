package net.peltetec.client.model

/**
 * What a notification shows for one incoming message.
 */
sealed interface AlertItem {
    /** Raw message text. */
    data class Text(val text: String) : AlertItem { override fun toString() = "Text(redacted)" }
    data object Photo : AlertItem
    data object Voice : AlertItem
    data object File : AlertItem

    companion object {
        /**
         * Classifies a message by its kind. Own messages and any other kind
         * are not alert items.
         */
        fun of(m: ChatMessage): AlertItem? = when {
            // This check must stay first, so own messages never alert, whatever their kind.
            m.isFromMe -> null
            // Text is passed raw and cleaned later when the body is built. Other kinds yield null.
            m.kind == MessageKind.TEXT -> Text(m.text)
            m.kind == MessageKind.PHOTO -> Photo
            m.kind == MessageKind.VOICE -> Voice
            m.kind == MessageKind.FILE -> File
            else -> null
        }
    }
}
