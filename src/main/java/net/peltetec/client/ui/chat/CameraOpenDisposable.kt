/*
 * Cleanup for a DisposableEffect that marks the camera closed by setting cameraOpenState to false
 * when the effect is disposed.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun CameraOpenDisposable(cameraOpenState: MutableState<Boolean>) =
    object : DisposableEffectResult {
        override fun dispose() {
            cameraOpenState.value = false
        }
    }
