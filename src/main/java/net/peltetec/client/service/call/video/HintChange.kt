/*
 * Flags reporting what one HintTracker.update call changed.
 */
package net.peltetec.client.service.call.video

internal class HintChange(
    @JvmField var resize: Boolean = false,
    @JvmField var bitrate: Boolean = false,
    @JvmField var keyframe: Boolean = false,
)
