@file:JvmName("WaveformGestureKt")

package net.peltetec.client.ui.chat

import kotlin.math.abs

/** Maps a touch X to a seek fraction, clamped to 0..1; 0 when the width is not positive. */
internal fun seekFraction(x: Float, width: Float): Float {
    if (width <= 0f) return 0f
    return (x / width).coerceIn(0f, 1f)
}

/**
 * Whether a drag belongs to the seek or to the surrounding list. Within the touch slop it is
 * undecided; past it, a mostly horizontal drag seeks and any other scrolls.
 */
internal fun waveformGesture(dx: Float, dy: Float, slop: Float): WaveformGesture = when {
    // The larger axis is used, so a move under the slop in both directions stays undecided.
    maxOf(abs(dx), abs(dy)) < slop -> WaveformGesture.UNDECIDED
    // An exactly diagonal drag, with equal dx and dy, scrolls.
    abs(dx) > abs(dy) -> WaveformGesture.SEEK
    else -> WaveformGesture.SCROLL
}
