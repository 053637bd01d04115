/*
 * Semantics block that flags its node as a heading, so screen readers can navigate to it.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

internal object HeadingSemanticsInner : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.heading()
    }
}
