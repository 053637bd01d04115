/*
 * Snapshot the reducer copies; dragX holds only leftward drag.
 */
package net.peltetec.client.ui.chat

data class RecordState(
    val phase: RecordPhase = RecordPhase.IDLE,
    val elapsedMs: Long = 0L,
    val dragX: Float = 0f,
)
