package net.peltetec.client.service.call

import android.content.Context
import android.os.PowerManager

/**
 * Screen-off while holding the phone to the face. A device without the wake lock level simply runs
 * without it.
 */
open class ProximityLock(context: Context) {
    /**
     * Null when the level is unsupported, making acquire and release no-ops.
     */
    private val lock =
        context.getSystemService(PowerManager::class.java)
            .takeIf { it.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK) }
            ?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "peltetec:call-proximity")

    open fun acquire() {
        // The isHeld check avoids stacking acquires. The timeout is 4 h = 14,400,000 ms.
        lock?.takeUnless(PowerManager.WakeLock::isHeld)?.acquire(4 * 60 * 60 * 1000L)
    }

    open fun release() {
        // Waits until nothing is near the sensor so the screen does not light against the face.
        lock?.takeIf(PowerManager.WakeLock::isHeld)?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    }
}
