/*
 * Holds the fixed user-facing strings for receiving messages in the background: the intro
 * disclosure with its three choices, the setting name, the persistent notification channel and
 * title, the footnote and system shortcut labels, and the battery guidance. Every member is a
 * constant except batteryBody, which inserts a phone maker's name into its sentence.
 */
package net.peltetec.client.model

/**
 * Everything the user reads about receiving messages in the background.
 */
object BackgroundCopy {
    // ── Intro disclosure ────────────────────────────────────────────────────────────────

    const val introTitle = "Receive messages in the background?"

    /**
     * Two paragraphs separated by a blank line; the curly quotes around the notification title are
     * literal characters in the text.
     */
    const val introBody =
        "pelteTec can stay connected to your relay while it's closed, so messages arrive and you get " +
            "notifications. While it does, Android shows a small “pelteTec is connected” notification.\n\n" +
            "Your relay sees your phone online more of the time. It still can't read your messages " +
            "or see your keys. You can change this in Settings."

    const val introContinue = "Continue"
    const val introCancel = "Cancel"
    const val introKeepOff = "Keep It Off"

    // ── Setting ─────────────────────────────────────────────────────────────────────────

    /** The user-facing name of this capability. */
    const val settingTitle = "Receive messages in the background"
    const val group = "Background"

    // ── Persistent notification text ────────────────────────────────────────────────────

    const val channelName = "Background connection"
    const val channelDescription =
        "Shown while pelteTec stays connected to your relay. You can minimise it; pelteTec keeps receiving messages."
    const val connectedTitle = "pelteTec is connected"
    const val notNow = "Not Now"

    // ── Footnote and system shortcuts ───────────────────────────────────────────────────

    const val footnote =
        "pelteTec stays connected to your relay so messages arrive and calls ring while the app is " +
            "closed. Your relay sees your phone online more of the time. It still can't read your " +
            "messages or see your keys. With it off, calls ring only while pelteTec is open."
    const val appInfo = "App Info"
    /**
     * States that background receiving continues even while notifications are turned off.
     */
    const val notificationsOff =
        "Notifications are off for pelteTec. Messages still arrive in the background, but you'll only see them when you open pelteTec."
    const val openNotificationSettings = "Open Notification Settings"

    const val guide = "How to Set It Up"

    // ── Battery ─────────────────────────────────────────────────────────────────────────

    const val batterySaver = "Battery Saver"
    const val autostart = "Autostart"
    const val batteryTitle = "Make sure pelteTec isn't stopped"

    /**
     * For maker "X" the text reads "Battery settings on X phones can stop…"; the argument is
     * inserted unchanged.
     */
    fun batteryBody(maker: String) =
        "Battery settings on $maker phones can stop pelteTec in the background. Allow it to keep running so messages keep arriving."

    /**
     * Unlike batteryBody it takes no maker name, so it reads the same on every phone.
     */
    const val batteryOpenFailed = "Open your phone's battery settings and allow pelteTec to run in the background."
}
