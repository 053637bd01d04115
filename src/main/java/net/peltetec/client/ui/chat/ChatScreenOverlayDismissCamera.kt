package net.peltetec.client.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState

/** Close the photo bubble. After a camera shot, dismissing returns to the camera; a pick isn't
 *  retaken. */
internal class ChatScreenOverlayDismissCamera(
    private val p: Pending,
    private val pending: MutableState<Pending?>,
    private val context: Context,
    private val cameraOpen: MutableState<Boolean>,
    private val cameraRationale: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        endReview(pending, p)
        // Only a Captured item reopens the camera. Other kinds just end the review.
        if (p is Pending.Captured)
            openCamera(context, cameraOpen, cameraRationale)
    }
}
