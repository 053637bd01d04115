/*
 * Semantics block that sets the spoken description "Muted"; being an object, every use shares one
 * instance.
 */
package net.peltetec.client.ui.chats

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Announces the muted indicator as "Muted". */
internal object MutedDescription : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Muted" }
}
