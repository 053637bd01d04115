/*
 * A single shared semantics lambda whose invoke leaves the receiver untouched, adding no
 * properties.
 */
package net.peltetec.client.ui.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Semantics block that sets nothing. */
private object EmptySemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {}
}
