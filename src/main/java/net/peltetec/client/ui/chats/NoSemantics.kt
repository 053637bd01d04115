package net.peltetec.client.ui.chats

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/** Empty semantics block: the row adds no semantics properties. */
private object NoSemantics : (SemanticsPropertyReceiver) -> Unit { override fun invoke(semantics: SemanticsPropertyReceiver) {} }
