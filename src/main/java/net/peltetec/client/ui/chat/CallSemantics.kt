/*
 * Semantics block that labels a call control "Call" for accessibility services.
 */
package net.peltetec.client.ui.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object CallSemantics : (SemanticsPropertyReceiver) -> Unit by semanticsIntent@{ it.contentDescription = "Call" }
