package net.peltetec.client.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import net.peltetec.client.service.AppGraph

/**
 * Compose calls dispose when this effect leaves composition or its keys change.
 */
@Suppress("FunctionName")
internal fun VoiceRecorderDisposable(graph: AppGraph) =
    object : DisposableEffectResult {
        override fun dispose() {
            // Cancel any recording still in progress when the chat screen leaves composition.
            graph.voiceRecorder.cancel()
        }
    }
