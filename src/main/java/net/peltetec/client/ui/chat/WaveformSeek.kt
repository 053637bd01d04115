package net.peltetec.client.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange

/**
 * Seeks by tapping or dragging on the waveform. A tap seeks to where the finger went down;
 * once the drag is decided as a seek the playhead follows the finger and the change is
 * consumed, while a drag decided as a scroll ends the gesture without consuming anything.
 */
internal suspend fun AwaitPointerEventScope.waveformSeekGesture(seekTo: State<(Float) -> Unit>) {
    val down = awaitFirstDown()
    val slop = viewConfiguration.touchSlop
    var offset = Offset.Zero
    var claimed = WaveformGesture.UNDECIDED
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (change.isConsumed) return // already handled by another detector
        if (change.changedToUp()) {
            // Only a release still undecided counts as a tap; a seek drag has already placed the
            // playhead.
            if (claimed == WaveformGesture.UNDECIDED) seekTo.value(seekFraction(down.position.x, size.width.toFloat()))
            return
        }
        // Totals movement since the down event, so slop is measured against the whole drag, not
        // each step.
        offset += change.positionChange()
        // Decided once; later events keep that choice.
        if (claimed == WaveformGesture.UNDECIDED) claimed = waveformGesture(offset.x, offset.y, slop)
        when (claimed) {
            WaveformGesture.SEEK -> {
                // Consuming keeps other detectors from also acting on this drag.
                change.consume()
                seekTo.value(seekFraction(change.position.x, size.width.toFloat()))
            }
            WaveformGesture.SCROLL -> return
            else -> Unit
        }
    }
}
