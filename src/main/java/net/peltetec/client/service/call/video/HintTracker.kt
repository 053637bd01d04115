/*
 * Keeps the last applied width, height, fps and bitrate and turns each incoming hint array into
 * HintChange flags. The first hint after construction or reset, or any hint with a new generation,
 * compares every field and records the differences. Repeats of the same generation can only
 * request keyframes, at most one per REPEAT_MS. update returns the same HintChange instance on
 * every call, so callers must read it before updating again.
 */
package net.peltetec.client.service.call.video

internal class HintTracker {
    var width = 0
        private set
    var height = 0
        private set
    var fps = 0
        private set
    var bitrate = 0
        private set

    private var generation = 0
    private var haveGeneration = false
    private var lastKeyRequestMs = 0L
    private val change = HintChange()

    /**
     * Sets a baseline without touching the generation, so the next update still counts as new but
     * reports only fields that differ from it.
     */
    fun seed(width: Int, height: Int, fps: Int, bitrate: Int) {
        this.width = width
        this.height = height
        this.fps = fps
        this.bitrate = bitrate
    }

    /**
     * Forces the next hint to be treated as a new generation, and any nonzero field then reports a
     * change.
     */
    fun reset() {
        width = 0
        height = 0
        fps = 0
        bitrate = 0
        haveGeneration = false
        lastKeyRequestMs = 0L
    }

    // hint layout: generation, width, height, fps, bitrate, keyframe request.
    // Within the same generation only repeated keyframe requests are honoured, rate-limited by REPEAT_MS.
    fun update(hint: IntArray, nowMs: Long): HintChange {
        change.resize = false
        change.bitrate = false
        change.keyframe = false
        // hint must hold at least six entries.
        val wantsKeyframe = hint[5] != 0

        if (!haveGeneration || hint[0] != generation) {
            haveGeneration = true
            generation = hint[0]
            if (hint[1] != width || hint[2] != height || hint[3] != fps) {
                change.resize = true
                width = hint[1]
                height = hint[2]
                fps = hint[3]
            }
            if (hint[4] != bitrate) {
                change.bitrate = true
                bitrate = hint[4]
            }
            if (wantsKeyframe) {
                change.keyframe = true
                lastKeyRequestMs = nowMs
            }
        } else if (wantsKeyframe && nowMs - lastKeyRequestMs >= REPEAT_MS) {
            change.keyframe = true
            lastKeyRequestMs = nowMs
        }
        return change
    }

    companion object {
        const val REPEAT_MS = 250L
    }
}
