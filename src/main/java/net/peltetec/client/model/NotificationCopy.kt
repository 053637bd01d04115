package net.peltetec.client.model

/** Every user-facing notification string in one reviewable place. */
object NotificationCopy {
    /** The system-notification shade's app name. */
    const val appName = "pelteTec"

    /** The notification channel's user-visible name. */
    const val messagesChannel = "Messages"

    /** Notification group summary text. */
    fun summary(count: Int): String = if (count == 1) "1 new message" else "$count new messages"

    const val newMessage = "New message"

    const val newRequest = "New message request"

    const val photo = "Photo"
    const val voice = "Voice message"
    const val file = "File"

    const val maxPreviewCharacters = 100

    const val settingsTitle = "Notifications"

    const val previewTitle = "Show in alerts"

    /**
     * The quoted option must match NotificationPreview.NAME_AND_MESSAGE's label. If that label is
     * renamed, update this text too.
     */
    const val previewWarning =
        "With \u201cName and message\u201d, Android keeps the message text in its list " +
        "of notifications, outside pelteTec's encrypted storage, until you open the chat " +
        "or clear it."
}
