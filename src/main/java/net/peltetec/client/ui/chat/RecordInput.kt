/*
 * Inputs for RecordGesture.reduce. Move offsets are compared against dp thresholds, and Tick
 * carries total elapsed milliseconds, not a delta.
 */
package net.peltetec.client.ui.chat

sealed interface RecordInput {
    data object Down : RecordInput
    data class Move(val dx: Float, val dy: Float) : RecordInput
    data class Tick(val elapsedMs: Long) : RecordInput
    data object Up : RecordInput
    data object Interrupt : RecordInput
    data object AccessibleStart : RecordInput
    data object SendTap : RecordInput
    data object DiscardTap : RecordInput
}
