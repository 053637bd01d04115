/*
 * Builds picture-in-picture parameters for a video call and applies them to an activity; update
 * calls params when call UI state exists, which sizes the window from the remote frame and gates
 * auto-enter through autoEnter.
 */
package net.peltetec.client.ui.call

import android.app.Activity
import android.app.PictureInPictureParams
import android.util.Rational
import net.peltetec.client.model.CallPhase
import net.peltetec.client.model.CallUi
import net.peltetec.client.service.call.video.RemoteFrame

/** Picture-in-picture parameters for the video call. The remote frame's
 *  rotation and size drive the aspect ratio. */
object VideoPip {

    fun params(ui: CallUi, frame: RemoteFrame?, minimized: Boolean = false): PictureInPictureParams {
        // A rotation of 90 or 270 swaps width and height; a null frame or rotation counts as
        // unrotated.
        val rot90 = frame?.rotationDeg?.let { it % 180 != 0 } ?: false
        // Missing or non-positive dimensions fall back to 16:9; for example, 1280x720 at 90
        // degrees gives 720:1280.
        val arW = (if (rot90) frame?.height else frame?.width)?.takeIf { it > 0 } ?: 16
        val arH = (if (rot90) frame?.width else frame?.height)?.takeIf { it > 0 } ?: 9
        // Clamp the aspect ratio to 0.42..2.39.
        val ratio = (arW.toFloat() / arH).coerceIn(0.42f, 2.39f)
        // The ratio is scaled to thousandths and truncated, so 720:1280 (0.5625) becomes 562/1000.
        val num = (ratio * 1000).toInt()

        return PictureInPictureParams.Builder()
            .setAspectRatio(Rational(num, 1000))
            .apply {
                setAutoEnterEnabled(autoEnter(ui, minimized))
            }
            .build()
    }

    internal fun autoEnter(ui: CallUi, minimized: Boolean): Boolean =
        ui.video.peerShown && ui.video.on && ui.phase != CallPhase.ENDED && !minimized

    /** Re-assert PiP params; pass null to clear the auto-enter flag. */
    fun update(activity: Activity, ui: CallUi?, frame: RemoteFrame?, minimized: Boolean = false) {
        val p = if (ui != null) params(ui, frame, minimized)
        else PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .apply {
                setAutoEnterEnabled(false)
            }
            .build()
        activity.setPictureInPictureParams(p)
    }
}
