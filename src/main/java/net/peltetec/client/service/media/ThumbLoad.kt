package net.peltetec.client.service.media

import android.graphics.Bitmap

/**
 * The load state of an inline thumbnail.
 */
sealed interface ThumbLoad {
    data object Pending : ThumbLoad
    /**
     * Not a data class, so two Shown values are equal only when identical.
     */
    class Shown(val bitmap: Bitmap) : ThumbLoad
    // No thumbnail could be loaded.
    data object Failed : ThumbLoad
}
