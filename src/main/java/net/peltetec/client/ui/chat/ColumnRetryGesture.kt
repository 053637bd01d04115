/*
 * Wraps a State-held retry handler as an Offset callback that ignores the tapped position.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

private class ColumnRetryGesture(private val retry: State<() -> Unit>) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Reads the State on each tap, so a replaced handler takes effect.
        retry.value()
    }
}
