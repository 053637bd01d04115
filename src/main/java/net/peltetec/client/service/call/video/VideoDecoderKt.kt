/*
 * Clears the surface-change flag, then reads the surface a new decoder opens with.
 */
@file:JvmName("VideoDecoderKt")

package net.peltetec.client.service.call.video

import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean

internal fun surfaceForOpen(changed: AtomicBoolean, read: () -> Surface?): Surface? {
    changed.set(false)
    return read()
}
