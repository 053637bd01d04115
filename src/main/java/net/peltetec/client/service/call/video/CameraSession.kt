package net.peltetec.client.service.call.video

import android.util.Size

/** The camera hardware behind a video publisher. */
interface CameraSession {
    /** Returns whether the camera bound. */
    fun open(front: Boolean): Boolean
    /** The capture size requested from this session. */
    fun setCaptureSize(size: Size)
    fun close()
    /** Sensor rotation in degrees; 90 unless the session reports otherwise. */
    fun sensorRotation(): Int = 90
}
