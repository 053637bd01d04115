package net.peltetec.client.ui.contacts

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

/**
 * Marks the screen's title as a heading for accessibility services.
 */
internal object HeadingSemantics : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Used as a semantics block, so screen readers can jump to this node by heading.
     */
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.heading()
    }
}
