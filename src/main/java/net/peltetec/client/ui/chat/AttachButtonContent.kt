/*
 * Renders the chat's attach icon button from three shared MutableState holders. A click runs an
 * AttachingTrueAction built on the attaching state. The enabled flag is read from the composer and
 * media-preparing states on every recomposition. It must be invoked inside a composition because
 * it calls remember.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.peltetec.client.model.ComposerState

internal class AttachButtonContent(
    private val attachingDelegate: MutableState<Boolean>,
    private val composerDelegate: MutableState<ComposerState>,
    private val preparingMediaDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = remember(attachingDelegate) { AttachingTrueAction(attachingDelegate) },
            modifier = Modifier.size(36.dp).testTag("chat.attach"),
            // Disabled while the recipient's key is rejected or a previous selection is still preparing.
            enabled = composerDelegate.value != ComposerState.KeyRejected &&
                !preparingMediaDelegate.value,
            content = { Icon(Icons.Default.Add, contentDescription = "Attach") },
        )
    }
}
