/*
 * Composable label text for a show or hide code button.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import net.peltetec.client.ui.theme.RC

internal class ShowCodeLabel(private val showingCodeState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state here makes the label recompose and switch between "Hide code" and
        // "Show code" whenever the shared flag changes.
        Text(if (showingCodeState.value) "Hide code" else "Show code", color = RC.colors.accent, fontSize = 17.sp)
    }
}
