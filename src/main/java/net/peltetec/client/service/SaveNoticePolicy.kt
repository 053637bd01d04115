package net.peltetec.client.service

import net.peltetec.client.service.storage.KeyValueStore

/**
 * Decides whether to show the saving notice before a chat begins. The user can disable it.
 *
 * It surfaces once per session unless a timer is on for the contact. The persistent
 * "don't show again" flag is stored under [DONT_SHOW_AGAIN_KEY].
 *
 *   • [shouldShow] gates showing the notice before a chat starts.
 *   • [noteShown] records that it was shown (and persists the flag if the user asked).
 */
class SaveNoticePolicy(
    private val kv: KeyValueStore,
    private val timers: TimerStore,
) {
    // In-memory only, so it resets every session.
    private var shownThisSession = false

    /** Whether the user asked never to see the notice again. Reflects [DONT_SHOW_AGAIN_KEY]. */
    var dontShowAgain: Boolean
        get() = kv.getBoolean(DONT_SHOW_AGAIN_KEY)
        set(value) = kv.putBoolean(DONT_SHOW_AGAIN_KEY, value)

    /** Whether "Warn me before saving the chat in another application" is enabled. */
    var warnBeforeSaving: Boolean
        get() = !dontShowAgain
        set(value) { dontShowAgain = !value }

    /** True if the saving notice should be presented before a chat with [contactId] begins. */
    fun shouldShow(contactId: String): Boolean {
        // A timer on the contact forces the notice every time, ignoring both the opt-out and the
        // once-per-session rule.
        if (timers.isOn(contactId)) return true
        // Otherwise it shows at most once per session, and never after the opt-out.
        return !dontShowAgain && !shownThisSession
    }

    /**
     * True if the "don't show again" checkbox should be offered for [contactId].
     * Never offered when a timer is on for that contact.
     */
    fun offersDontShowAgain(contactId: String): Boolean = !timers.isOn(contactId)

    /**
     * Records that the notice was shown this session. If [stop] is true the choice
     * is remembered (flag set) so it never returns.
     */
    fun noteShown(stop: Boolean) {
        // Marked even when stop is false, so later chats without a timer skip the notice until the
        // session ends.
        shownThisSession = true
        // Only ever sets the flag; false never clears an earlier opt-out, only warnBeforeSaving
        // can.
        if (stop) dontShowAgain = true
    }

    companion object {
        /** Key-value preference key for the user's "don't show again" opt-out. */
        const val DONT_SHOW_AGAIN_KEY = "peltetec.saveNotice.dontShowAgain"
    }
}
