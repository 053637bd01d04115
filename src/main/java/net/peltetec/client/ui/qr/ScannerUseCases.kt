/*
 * Holds the current camera preview and image-analysis use cases; volatile so other threads see
 * updates.
 */
package net.peltetec.client.ui.qr

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview

/** Live camera use cases. */
internal class ScannerUseCases {
    @Volatile var preview: Preview? = null

    @Volatile var analysis: ImageAnalysis? = null
}
