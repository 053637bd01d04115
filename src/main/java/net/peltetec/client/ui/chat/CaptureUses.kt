package net.peltetec.client.ui.chat

import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview

/**
 * Holds the CameraX preview and image-capture use cases shared between the binding code and the
 * capture routine.
 */
internal class CaptureUses {
    /**
     * Volatile, so writes from the binding code are visible to the capture routine.
     */
    @Volatile var capture: ImageCapture? = null
    @Volatile var preview: Preview? = null
}
