package net.peltetec.client.ui.chat

/**
 * What the visit watcher should do after seeing one frame: [expire] whether to expire, [drain]
 * whether to drain what is waiting, and [timerMs] the timer delay, or null for none.
 */
internal data class WatchStep(val expire: Boolean, val drain: Boolean, val timerMs: Long?)
