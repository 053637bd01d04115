/*
 * Picks the send icon's circle color from the shared composer state and draft text, and reading
 * both delegates here means any keystroke or state change recomposes and recolors it.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.peltetec.client.model.ComposerState
import net.peltetec.client.ui.theme.RC

/**
 * The send button's icon: an accent circle when a secure draft has text, a tertiary-colored
 * circle otherwise. The arrow is always shown.
 */
@Composable
internal fun SendButtonIcon(
    composerDelegate: MutableState<ComposerState>,
    textDelegate: MutableState<String>,
) {
    val composerState by composerDelegate
    val inputText by textDelegate
    // Blank means whitespace only counts as empty, so a Secure draft of "   " gives false and the
    // tertiary circle.
    val secure = composerState == ComposerState.Secure && inputText.isNotBlank()
    val background = if (secure) RC.colors.accent else RC.colors.textTertiary
    // The 18 dp arrow sits centered in a 32 dp circle, leaving 7 dp around it on each side.
    Box(
        modifier = Modifier.size(32.dp).background(background, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The tint stays fixed whichever background is chosen.
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            modifier = Modifier.size(18.dp),
            tint = RC.colors.textOnAccent,
        )
    }
}
