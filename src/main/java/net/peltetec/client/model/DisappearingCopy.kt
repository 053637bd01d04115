/*
 * Supplies the wording for disappearing messages: the settings title, a list of what the feature
 * cannot promise, the system line in a chat, and errors when a timer change fails. The text
 * depends on a DisappearingTimer's label and on who made the change.
 */
package net.peltetec.client.model

/** Strings for disappearing messages. */
object DisappearingCopy {

    const val title = "Disappearing messages"
    const val menuItem = "Disappearing Messages"
    const val done = "Done"

    const val timerSection = "Timer"

    // The limits of what disappearing messages can promise, listed under [limitsLead].
    val honestLimits: List<String> = listOf(
        "the other person can still screenshot, photograph or save media;",
        "deletion happens on each phone when it next runs;",
        "copies waiting at the relay for an offline contact are encrypted and expire " +
            "on the relay's own schedule (at most 72 hours);",
        "saved copies in Photos or Files are not deleted.",
    )
    /**
     * This lead-in ends with a colon; honestLimits supplies the items, each ending in a semicolon
     * except the last.
     */
    const val limitsLead = "New messages disappear after the time you choose, but:"

    fun systemLine(name: String, timer: DisappearingTimer, byMe: Boolean): String {
        // When byMe is true, name is ignored.
        val who = if (byMe) "You" else name
        // OFF gets its own sentence; every other timer uses its label, so ONE_HOUR set by me gives
        // "You set messages to disappear after 1 hour".
        return if (timer == DisappearingTimer.OFF) {
            "$who turned off disappearing messages"
        } else {
            "$who set messages to disappear after ${timer.label}"
        }
    }

    fun indicatorAccessibility(timer: DisappearingTimer) =
        "Disappearing messages, ${timer.label}"

    /**
     * Codes 10 to 13 get a specific reason; any other code, including 0 or a negative value, falls
     * through to the generic retry message.
     */
    fun changeFailed(code: Int): String = when (code) {
        10 -> "Their keys don't match the ones you saved, so the timer can't be changed. " +
            "Check their safety number."
        11 -> "Their keys haven't been checked yet. Try again in a moment."
        12 -> "This person isn't in your contacts, so the timer can't be changed."
        13 -> "You blocked this contact, so the timer can't be changed."
        else -> "Couldn't change the timer. Try again in a moment."
    }
}
