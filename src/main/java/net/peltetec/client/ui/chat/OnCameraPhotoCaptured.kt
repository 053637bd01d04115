package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Takes JPEG bytes from the camera; replacePending decides what becomes of an earlier pending
 * item.
 */
internal class OnCameraPhotoCaptured(
    private val cameraOpenDelegate: MutableState<Boolean>,
    private val pendingDelegate: MutableState<Pending?>,
) : (ByteArray) -> Unit {
    override fun invoke(jpeg: ByteArray) {
        cameraOpenDelegate.value = false
        // The captured JPEG becomes the pending attachment, kept in memory.
        pendingDelegate.value = replacePending(pendingDelegate.value, Pending.Captured(jpeg))
    }
}
