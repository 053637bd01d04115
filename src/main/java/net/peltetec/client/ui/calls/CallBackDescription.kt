/*
 * Semantics block that gives a node the fixed accessibility content description "Call back".
 */
package net.peltetec.client.ui.calls

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object CallBackDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Call back"
    }
}
