/*
 * Draws a check-mark text button that hides its content when clicked.
 */
package net.peltetec.client.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AppRootShownButton(
    private val shown: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed on the state object, so the same handler is reused across recompositions until
        // shown changes.
        val hide = remember(shown) { AppRootHideOnButton(shown) }
        TextButton(onClick = hide) { Text("\u2713") }
    }
}
