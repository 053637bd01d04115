/*
 * Cleanup for a DisposableEffect that disposes saveFlow once the effect leaves composition or
 * restarts.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.DisposableEffectResult

@Suppress("FunctionName")
internal fun SaveFlowDisposable(saveFlow: SaveFlow) =
    object : DisposableEffectResult {
        override fun dispose() {
            saveFlow.dispose()
        }
    }
