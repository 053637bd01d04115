/*
 * Draws the composer's 44dp send button as a composable function object, reading the composer
 * state and typed text on each recomposition to decide whether it is enabled. A tap goes to a
 * SendClick built from the reply draft, scope, text, graph, contact id and error state. The icon
 * and the semantics description are driven by the same composer state.
 */
package net.peltetec.client.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import net.peltetec.client.model.ComposerState
import net.peltetec.client.service.AppGraph

/** Composer send button, 44dp. Enabled only while the composer allows sending and the
 *  typed text isn't blank. */
internal class ChatSendButton(
    private val composerState: MutableState<ComposerState>,
    private val text: MutableState<String>,
    private val reply: ReplyDraft,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val contactId: String,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both conditions must hold. For example, with sendEnabled true but text of only spaces,
        // such as "  ", isNotBlank is false and the button stays disabled.
        val enabled = composerState.value.sendEnabled && text.value.isNotBlank()
        IconButton(
            onClick = SendClick(reply, scope, text, graph, contactId, error),
            modifier = Modifier
                .size(44.dp)
                .semantics(
                    mergeDescendants = false,
                    properties = remember(composerState) { SendStateDescription(composerState) },
                ),
            enabled = enabled,
            content = { SendButtonIcon(composerState, text) },
        )
    }
}
