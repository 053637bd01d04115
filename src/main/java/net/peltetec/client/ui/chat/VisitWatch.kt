package net.peltetec.client.ui.chat

import net.peltetec.client.model.ComposerState

/** What the visit watcher holds between frames. */
internal class VisitWatch {
    /** The visit on the previous frame, or null while there is none to compare with yet. */
    var previous: ComposerState? = null

    /** Whether the intro has re-armed. */
    var introRearmed: Boolean = false

    /** The delay the running timer is waiting on, in ms — null when no timer is set. */
    var timerMs: Long? = null

    /** Whether the previous frame saw the room hidden. */
    var wasHidden: Boolean = false
}
