/*
 * Stateless singleton lambda that marks a Compose semantics node as a heading for accessibility
 * services.
 */
package net.peltetec.client.ui.contacts

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

private object ShareContactHeadingSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.heading()
    }
}
