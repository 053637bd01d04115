/*
 * Pure reducer for a hold-to-record gesture: each input maps one RecordState to a new copy. A
 * press starts HOLDING, dragging left cancels and dragging up locks hands-free. A release or send
 * tap ends in SENT or TOO_SHORT depending on elapsed time, and final phases absorb every later
 * input.
 */
package net.peltetec.client.ui.chat

/** A recording is in progress (held down or locked hands-free). */
val RecordPhase.isActive: Boolean
    get() = this == RecordPhase.HOLDING || this == RecordPhase.LOCKED

/** Terminal phases: the reducer ignores any further input. */
val RecordPhase.isFinal: Boolean
    get() = this == RecordPhase.SENT || this == RecordPhase.CANCELLED || this == RecordPhase.TOO_SHORT

internal object RecordGesture {
    const val MIN_MS = 1_000L
    const val MAX_MS = 60_000L
    /**
     * Drag distances are divided by these thresholds, so a fraction of 1 means the finger
     * travelled the full distance.
     */
    const val CANCEL_DP = 120f
    const val LOCK_DP = 80f

    fun reduce(state: RecordState, input: RecordInput): RecordState {
        if (state.phase.isFinal) return state
        var s = state
        when (state.phase) {
            RecordPhase.IDLE -> {
                if (input == RecordInput.Down) {
                    s = RecordState(phase = RecordPhase.HOLDING)
                } else if (input == RecordInput.AccessibleStart) {
                    s = RecordState(phase = RecordPhase.LOCKED)
                }
            }
            RecordPhase.HOLDING -> {
                if (input is RecordInput.Move) {
                    val cancelFrac = (-input.dx).coerceAtLeast(0f) / CANCEL_DP
                    val lockFrac = (-input.dy).coerceAtLeast(0f) / LOCK_DP
                    // Cancel needs the larger fraction: dx=-130 and dy=-90 give 1.08 against
                    // 1.125, so this branch fails and the hold locks instead.
                    if (cancelFrac >= 1f && cancelFrac >= lockFrac) {
                        s = s.copy(phase = RecordPhase.CANCELLED)
                    } else if (lockFrac >= 1f) {
                        s = s.copy(phase = RecordPhase.LOCKED, dragX = 0f)
                    } else {
                        // Rightward motion clamps to dragX 0.
                        s = s.copy(dragX = input.dx.coerceAtMost(0f))
                    }
                } else if (input == RecordInput.Up) {
                    s = s.copy(phase = if (s.elapsedMs >= MIN_MS) RecordPhase.SENT else RecordPhase.TOO_SHORT)
                } else if (input == RecordInput.Interrupt) {
                    s = s.copy(phase = RecordPhase.CANCELLED)
                } else if (input is RecordInput.Tick) {
                    s = tick(s, input.elapsedMs)
                }
            }
            RecordPhase.LOCKED -> {
                if (input == RecordInput.SendTap) {
                    s = s.copy(phase = if (s.elapsedMs >= MIN_MS) RecordPhase.SENT else RecordPhase.TOO_SHORT)
                } else if (input == RecordInput.DiscardTap || input == RecordInput.Interrupt) {
                    s = s.copy(phase = RecordPhase.CANCELLED)
                } else if (input is RecordInput.Tick) {
                    s = tick(s, input.elapsedMs)
                }
            }
            else -> Unit
        }
        return s
    }

    /**
     * Ticks to the longer of the stored and measured durations before applying a release: with
     * stored 900 and measured 1050, Up gives SENT, not TOO_SHORT. At MAX_MS the tick already
     * sends, and the release is then ignored.
     */
    fun reduceAtRelease(state: RecordState, input: RecordInput, measuredMs: Long?): RecordState =
        if ((input == RecordInput.Up || input == RecordInput.SendTap) && measuredMs != null) {
            val ms = maxOf(state.elapsedMs, measuredMs)
            reduce(reduce(state, RecordInput.Tick(ms)), input)
        } else {
            reduce(state, input)
        }

    /**
     * Tick carries the total elapsed time and replaces the stored value; reaching MAX_MS sends and
     * pins the time at the cap.
     */
    private fun tick(s: RecordState, elapsedMs: Long): RecordState =
        if (elapsedMs >= MAX_MS) s.copy(phase = RecordPhase.SENT, elapsedMs = MAX_MS)
        else s.copy(elapsedMs = elapsedMs)
}
