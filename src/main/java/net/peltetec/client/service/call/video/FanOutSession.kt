package net.peltetec.client.service.call.video

import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface

/** Раздаёт кадры камеры на собственную Surface и Surface энкодера. */
interface FanOutSession {
    /**
     * Only the self view takes mirroring and rotation. The encoder surface is set separately with
     * its own fps.
     */
    fun setSelfSurface(s: Surface?, mirrored: Boolean, rotationDeg: Int)
    fun setEncoderSurface(s: Surface?, fps: Int)

    /** Запускает сессию и возвращает SurfaceTexture для кадров камеры. */
    @Throws(InterruptedException::class)
    fun start(cameraSize: Size): SurfaceTexture
    fun release()
}
