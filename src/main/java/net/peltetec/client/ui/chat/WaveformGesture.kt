/*
 * Names the three outcomes waveformGesture assigns a drag: still within slop, seeking, or
 * scrolling the list.
 */
package net.peltetec.client.ui.chat

enum class WaveformGesture { UNDECIDED, SEEK, SCROLL }
