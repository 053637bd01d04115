package net.peltetec.client.ui.chat

import androidx.compose.ui.hapticfeedback.HapticFeedbackType

object RecordHaptics {
    val TYPE = HapticFeedbackType.TextHandleMove

    /**
     * Fires on start, on lock, and on cancel from either active phase; sent and too-short releases
     * stay silent.
     */
    fun fires(before: RecordState, next: RecordState): Boolean =
        (!before.phase.isActive && next.phase.isActive) ||
            (before.phase == RecordPhase.HOLDING && next.phase == RecordPhase.LOCKED) ||
            (before.phase.isActive && next.phase == RecordPhase.CANCELLED)

    /** While the recorder owns the composer (active recording), return it unchanged and block all edits. */
    fun typed(recordingActive: Boolean, current: String, typed: String): String =
        if (recordingActive) current else typed

}
