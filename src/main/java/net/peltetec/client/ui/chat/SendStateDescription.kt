/*
 * Supplies the send button's state description as a semantics lambda, taking the wording from the
 * composer state.
 */
package net.peltetec.client.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import net.peltetec.client.model.ComposerState

/**
 * Announces the send button's accessibility value for the current composer state.
 */
internal class SendStateDescription(
    private val composerDelegate: MutableState<ComposerState>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Reads the value on each invocation, so the announcement follows the current state, not
        // the one held at construction.
        receiver.stateDescription = composerDelegate.value.sendAccessibilityValue
    }
}
